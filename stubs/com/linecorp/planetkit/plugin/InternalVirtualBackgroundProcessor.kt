// Stand-in for the video-call SDK's interface through which it hands camera frames to the plug-in.
package com.linecorp.planetkit.plugin

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.linecorp.planetkit.video.PlanetKitCameraType

interface InternalVirtualBackgroundProcessor : PlanetKitPluginVirtualBackground {
    fun processBlur(originBmp: Bitmap, imageProxy: ImageProxy, resultCallback: (ByteArray) -> (Unit))
    fun processImage(
        originBmp: Bitmap,
        imageProxy: ImageProxy,
        deviceRotation: Int,
        cameraType: PlanetKitCameraType,
        resultCallback: (ByteArray) -> (Unit)
    )
    fun onDeviceRotationChanged(degree: Int)
    fun release()
}
