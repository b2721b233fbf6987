/*
 * Replaces the background of camera frames with a blurred copy of the frame or a user-supplied
 * picture, and returns each result as an NV21 byte array. The setter methods switch the mode and
 * background picture under the object lock. processBlur and processImage start ML Kit selfie
 * segmentation on the frame. When it completes, the mask goes to a single-thread executor that
 * copies pixels into pooled int buffers, blends them natively, converts the result to NV21 and
 * calls the callback. The scaled background is cached and rebuilt only when the frame size, camera
 * type or device orientation changes. After release() the executor is shut down, so later
 * completions only close the frame.
 */
package com.linecorp.planetkit.plugin.virtualbackground.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.util.Size
import androidx.annotation.IntRange
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.linecorp.planetkit.plugin.InternalVirtualBackgroundProcessor
import com.linecorp.planetkit.plugin.PlanetKitPluginVirtualBackground
import com.linecorp.planetkit.video.PlanetKitCameraType
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraVirtualBackgroundProcessor : InternalVirtualBackgroundProcessor {
    override val version: String = "1.0.1"

    override val currentVirtualBackgroundType: PlanetKitPluginVirtualBackground.VirtualBackgroundType
        /**
         * The getter is synchronized like the setters, so a read on any thread sees the last mode
         * they set.
         */
        @Synchronized get() = backgroundType

    /**
     * These companion fields are shared by every instance of this class, not kept per processor.
     */
    companion object {
        private const val TAG = "CameraVirtualBackgroundProcessor"
        private var scaledBgImage: Bitmap? = null
        private var backgroundType: PlanetKitPluginVirtualBackground.VirtualBackgroundType =
            PlanetKitPluginVirtualBackground.VirtualBackgroundType.NONE
        private var userInputImage: Bitmap? = null
    }

    init {
        // Loads the native code behind nBlend; this runs at construction, before any frame can
        // reach blend.
        System.loadLibrary("planet-kit-plugin-virtualbackground")
    }

    /**
     * Every pixel-buffer and NV21 step runs inside tasks on this one thread, so intArrayMap and
     * nv21ByteArray are only touched here, one frame at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Created on first use; STREAM_MODE suits a continuous run of frames rather than single
     * pictures.
     */
    private val segmenter by lazy {
        val options = SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .build()
        Segmentation.getClient(options)
    }

    private var blurRadius: Int = 15
    private var cameraType: PlanetKitCameraType = PlanetKitCameraType.FRONT

    @Synchronized
    override fun setVirtualBackgroundWithBlur(@IntRange(from = 1, to = 25) radius: Int) {
        PlanetKitLog.i(TAG, this, "setVirtualBackgroundWithBlur")
        backgroundType = PlanetKitPluginVirtualBackground.VirtualBackgroundType.BLUR
        // The @IntRange annotation is not enforced at run time, so the radius is clamped here: 30
        // becomes 25 and 0 becomes 1.
        blurRadius =
            when {
                radius < 1 -> 1
                radius > 25 -> 25
                else -> radius
            }
        // Dropping both pictures means a later switch to image mode must supply a new one.
        userInputImage = null
        scaledBgImage = null
    }

    @Synchronized
    override fun setVirtualBackgroundWithImage(inputImage: Bitmap) {
        Log.d("CameraDeviceDialog", "setVirtualBackgroundWithImage:${inputImage.width} x ${inputImage.height}")
        PlanetKitLog.i(TAG, this, "setVirtualBackgroundWithImage:${inputImage.width} x ${inputImage.height}")
        backgroundType = PlanetKitPluginVirtualBackground.VirtualBackgroundType.IMAGE
        // Clearing the cache forces the next processImage call to rescale the new picture.
        scaledBgImage = null
        userInputImage = inputImage
    }

    @Synchronized
    override fun clearVirtualBackground() {
        PlanetKitLog.i(TAG, this, "clearVirtualBackground")
        backgroundType = PlanetKitPluginVirtualBackground.VirtualBackgroundType.NONE
        userInputImage = null
        scaledBgImage = null
    }

    @Synchronized
    override fun processBlur(
        originBmp: Bitmap,
        imageProxy: ImageProxy,
        resultCallback: (ByteArray) -> (Unit)
    ) {
        val imageWidth = originBmp.width
        val imageHeight = originBmp.height

        // The blur is made on the calling thread before segmentation starts, so both bitmaps live
        // until the completion listener frees them.
        val blurBmp = ImageUtil.blur(originBmp, blurRadius)

        // create ML Kit compatible inputImage from android bitmap
        val inputImage = InputImage.fromBitmap(originBmp, 0)

        // use inputImage with the ML Kit segmenter
        val task = segmenter.process(inputImage)
        task.addOnCompleteListener {
            // After release() or a failed segmentation no more work is queued. The frame is still
            // closed and the bitmaps are recycled so they are not left held.
            if (!task.isSuccessful) PlanetKitLog.w(TAG, this, "Segmentation failed: ${task.exception}")
            if (executor.isShutdown || !task.isSuccessful) {
                imageProxy.close()
                originBmp.recycle()
                blurBmp.recycle()
                return@addOnCompleteListener
            }
            executor.submit {
                // The frame can be closed before the pixel work because its content is already in
                // originBmp.
                imageProxy.close()

                val mask = task.result.buffer
                val maskWidth = task.result.width
                val maskHeight = task.result.height

                // The pixels are copied into a pooled buffer marked as in use, so the bitmap can
                // be recycled at once.
                val originPixels = makeOrGetPixels(KEY_ORIGIN, originBmp)
                originBmp.recycle()

                val blurPixels = makeOrGetPixels(KEY_BG, blurBmp)
                blurBmp.recycle()

                // The NV21 step below reads originPixels.buffer, so that array holds the blended
                // output; the mask size is used as the frame size.
                blend(originPixels.buffer, blurPixels.buffer, mask, maskWidth, maskHeight)

                // The same array is handed out for every frame of equal size, so the callback
                // receives a buffer that the next frame overwrites.
                val nv21 = makeOrGetNv21Buffer(imageWidth, imageHeight)
                ImageUtil.convertBitmapToNV21(
                    nv21,
                    originPixels.buffer,
                    maskWidth,
                    maskHeight
                )

                // This returns both buffers to the pool; without it, every frame would allocate
                // new arrays.
                originPixels.using = false
                blurPixels.using = false

                resultCallback(nv21)
            }
        }
    }

    @Synchronized
    override fun processImage(
        originBmp: Bitmap,
        imageProxy: ImageProxy,
        deviceRotation: Int,
        cameraType: PlanetKitCameraType,
        resultCallback: (ByteArray) -> (Unit)
    ) {
        // Image mode with no picture, for example after clearVirtualBackground, drops the frame.
        if (userInputImage == null) {
            imageProxy.close()
            originBmp.recycle()
            PlanetKitLog.w(TAG, this, "Not found Background Image!")
            return
        }
        val imageWidth = originBmp.width
        val imageHeight = originBmp.height
        // The cache is reused only if the size, the orientation flag and the camera type are all
        // unchanged. For example, 640x480 front-camera frames reuse it until a rotation event sets
        // the flag.
        val bgScaledBmp = if (scaledBgImage?.width == imageWidth &&
                scaledBgImage?.height == imageHeight &&
                !isChangeDeviceOrientation &&
                this.cameraType == cameraType
            ) {
                scaledBgImage!!
        } else {
                this.cameraType = cameraType
                isChangeDeviceOrientation = false
                // deviceRotation is passed as the camera rotation; the stored deviceOrientation
                // field is combined with it inside calculateRotationDegree.
                userInputImage!!.createScaledImageWithCenterCrop(imageWidth, imageHeight, deviceRotation, cameraType)
            }
        // The executor task captures the local bgScaledBmp, so a setter that later nulls the cache
        // does not affect a frame already in flight.
        scaledBgImage = bgScaledBmp

        // create ML Kit compatible inputImage from android bitmap
        val inputImage = InputImage.fromBitmap(originBmp, 0)

        // use inputImage with the ML Kit segmenter
        val task = segmenter.process(inputImage)
        task.addOnCompleteListener {
            if (!task.isSuccessful) PlanetKitLog.w(TAG, this, "Segmentation failed: ${task.exception}")
            if (executor.isShutdown || !task.isSuccessful) {
                imageProxy.close()
                return@addOnCompleteListener
            }
            executor.submit {
                imageProxy.close()

                val mask = task.result.buffer
                val maskWidth = task.result.width
                val maskHeight = task.result.height

                val originPixels = makeOrGetPixels(KEY_ORIGIN, originBmp)
                originBmp.recycle()

                // bgScaledBmp is not recycled because it remains the cache for later frames.
                val bgPixels = makeOrGetPixels(KEY_BG, bgScaledBmp)

                blend(originPixels.buffer, bgPixels.buffer, mask, maskWidth, maskHeight)

                val nv21 = makeOrGetNv21Buffer(imageWidth, imageHeight)
                ImageUtil.convertBitmapToNV21(
                    nv21,
                    originPixels.buffer,
                    maskWidth,
                    maskHeight
                )

                originPixels.using = false
                bgPixels.using = false

                resultCallback(nv21)
            }
        }
    }

    /**
     * Set on each rotation callback and cleared when processImage rebuilds the background.
     */
    private var isChangeDeviceOrientation = false
    private var deviceOrientation = 0
    @Synchronized
    override fun onDeviceRotationChanged(degree: Int) {
        Log.d("test_rotate", "onDeviceRotationChanged:$degree")
        // The value is in degrees; calculateRotationDegree divides it by 90 to get quarter turns.
        deviceOrientation = degree
        isChangeDeviceOrientation = true
    }

    @Synchronized
    override fun release() {
        // Tasks already queued still run; completions that arrive later see isShutdown and only
        // close their frame.
        executor.shutdown()
        segmenter.close()
    }

    private val KEY_ORIGIN = "KEY_ORIGIN"
    private val KEY_BG = "KEY_BG"
    /**
     * Per key, a list of pixel buffers, each with an in-use flag, reused across frames.
     */
    private val intArrayMap = HashMap<String, MutableList<StateBuffer>>()
    private var nv21ByteArray: ByteArray? = null

    private fun blend(foreground: IntArray, background: IntArray, mask: ByteBuffer, width: Int, height: Int) {
        nBlend(foreground, background, mask.array(), width, height)
    }
    private external fun nBlend(foreground: IntArray, background: IntArray, masks: ByteArray, width: Int, height: Int)

    /**
     * Returns the scale that makes the source cover the target, with one side matching exactly.
     * For example, a 1000x2000 source and a 480x640 target: 2.0 > 1.33, so the scale is 0.48,
     * giving 480x960, and the height is cropped later.
     */
    private fun calculateScaleRatio(srcWidth: Int, srcHeight: Int, targetWidth: Int, targetHeight: Int): Float {
        val scaleRatio: Float
        val srcRatio = srcHeight.toFloat() / srcWidth
        val targetRatio = targetHeight.toFloat() / targetWidth
        if (srcRatio > targetRatio) {
            scaleRatio = targetWidth.toFloat() / srcWidth
        } else {
            scaleRatio = targetHeight.toFloat() / srcHeight
        }
        return scaleRatio
    }

    /**
     * Combines the camera rotation with the device orientation and returns
     * the degree by which the background image has to be rotated.
     */
    private fun calculateRotationDegree(deviceOrientation: Int, rotation: Int, cameraType: PlanetKitCameraType): Int {
        // Degrees become quarter turns, for example 270 becomes 3.
        val deviceRotation = deviceOrientation / 90
        // "and 3" keeps the sum in the range 0..3, even when it is negative: with rotation 1 and
        // device 3 on the back camera, -2 and 3 gives 2.
        val totalRotation = if (cameraType == PlanetKitCameraType.FRONT) {
            (rotation + deviceRotation) and 3
        } else {
            (rotation - deviceRotation) and 3
        }
        // Quarter turns map to degrees in the opposite direction: 1 gives 270 and 3 gives 90. The
        // else branch is never reached, because the value is always 0..3.
        return when(totalRotation) {
            0 -> 0
            1 -> 270
            2 -> 180
            3 -> 90
            else -> 90
        }
    }

    private fun Bitmap.createScaledImageWithCenterCrop(
        targetWidth: Int,
        targetHeight: Int,
        rotation: Int,
        cameraType: PlanetKitCameraType,
    ): Bitmap {
        val rotationDegree = calculateRotationDegree(deviceOrientation, rotation, cameraType)
        // The scale is computed against the unrotated source, so for a quarter-turn rotation the
        // target is expressed with its sides swapped.
        val targetSize = when (rotationDegree) {
            90, 270 -> {
                // Rotated 90 or 270 degrees
                Size(targetHeight, targetWidth)
            }

            else -> {
                // Not rotated or rotated 180 degrees
                Size(targetWidth, targetHeight)
            }
        }
        val scaleRatio = calculateScaleRatio(width, height, targetSize.width, targetSize.height)

        val srcMatrix = Matrix().apply {
            // The scale is uniform, so doing the rotation first does not change the final size.
            postRotate(rotationDegree.toFloat())
            postScale(scaleRatio, scaleRatio)
        }
        val rotateAndScaleImage = Bitmap.createBitmap(this, 0, 0, this.width, this.height, srcMatrix, false)
        PlanetKitLog.i(
            TAG,
            this@CameraVirtualBackgroundProcessor,
            "createScaledImageWithCenterCrop src=${this.width} x ${this.height} targetSize=${targetSize.width} x ${targetSize.height} rotateAndScaleImage=${rotateAndScaleImage.width} x ${rotateAndScaleImage.height}"
        )

        val srcW = rotateAndScaleImage.width
        val srcH = rotateAndScaleImage.height
        // This centers the crop. For example, with 1280 wide and a target of 480, cropX is 400.
        val cropX = (srcW - targetWidth) / 2
        val cropY = (srcH - targetHeight) / 2
        PlanetKitLog.i(
            TAG,
            this@CameraVirtualBackgroundProcessor,
            "crop=${cropX}, ${cropY}, ${targetWidth}, ${targetHeight} scaleRatio=${scaleRatio}"
        )

        // The identity matrix means this step only crops, taking the centred target-sized window.
        val croppedBitmap = Bitmap.createBitmap(
            rotateAndScaleImage,
            cropX, cropY,
            targetWidth, targetHeight,
            Matrix(),
            false
        )
        // With no rotation or scale, createBitmap hands back an immutable picture itself: keep it.
        if (rotateAndScaleImage !== this) rotateAndScaleImage.recycle()
        PlanetKitLog.i(
            TAG,
            this@CameraVirtualBackgroundProcessor,
            "croppedBitmap=${croppedBitmap.width} x ${croppedBitmap.height}"
        )
        return croppedBitmap
    }

    /**
     * using is true while a frame's executor task still holds the buffer.
     */
    private class StateBuffer(var using: Boolean, var buffer: IntArray)

    private fun makeOrGetPixels(key: String, src: Bitmap): StateBuffer {

        var bufferList = intArrayMap.get(key)
        if (bufferList == null) {
            bufferList = mutableListOf()
            intArrayMap.put(key, bufferList)
        }

        /**
         * The first free buffer is taken; if its pixel count differs from the bitmap (for example
         * 307200 for 640x480), it is replaced with a new array.
         */
        var targetBuffer = bufferList.firstOrNull { !it.using }
        if (targetBuffer == null) {
            targetBuffer = StateBuffer(true, IntArray(src.width * src.height))
            bufferList.add(targetBuffer)
        } else {
            if (targetBuffer.buffer.size != src.width * src.height) {
                // Removing the stale buffer stops the list growing each time the frame size
                // changes.
                bufferList.remove(targetBuffer)
                targetBuffer = StateBuffer(true, IntArray(src.width * src.height))
                bufferList.add(targetBuffer)
            } else {
                targetBuffer.using = true
            }
        }

        /**
         * Copies the whole bitmap row by row, with a stride equal to its width.
         */
        src.getPixels(targetBuffer.buffer, 0, src.width, 0, 0, src.width, src.height)

        return targetBuffer
    }

    private fun makeOrGetNv21Buffer(width: Int, height: Int): ByteArray {
        // The array is reallocated only when the frame size changes its NV21 length.
        val byteArraySize = ImageUtil.calculateNV21ByteArraySize(width, height)

        var nv21 = nv21ByteArray
        if (nv21 == null || nv21.size != byteArraySize) {
            nv21 = ByteArray(byteArraySize)
            nv21ByteArray = nv21
        }

        return nv21
    }
}
