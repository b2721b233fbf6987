// Stand-in for CameraX's camera frame handle (CameraX is not served here): only close() is called.
package androidx.camera.core

interface ImageProxy {
    fun close()
}
