/*
 * Acts as the video-call SDK on a Robolectric device: it decodes the frame PNG named by -Dframe,
 * sets blur or picture mode on the plug-in, hands it that one frame and writes the NV21 bytes it
 * returns to -Dout. The mode and device rotation are set before the frame is handed over, and the
 * main looper is idled before waiting, because the result comes only after tasks queued there have
 * run.
 */
package com.linecorp.planetkit.plugin.virtualbackground

import android.graphics.BitmapFactory
import android.os.Looper
import androidx.camera.core.ImageProxy
import com.linecorp.planetkit.plugin.InternalVirtualBackgroundProcessor
import com.linecorp.planetkit.video.PlanetKitCameraType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Does the video-call SDK's part, with Robolectric as the phone: hands the plug-in the frame PNG
 * -Dframe and writes the NV21 frame it returns to -Dout. See README.md.
 */
@RunWith(RobolectricTestRunner::class)
class VirtualBackgroundExample {
    private fun decode(path: String) = File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun run() {
        val frame = decode(System.getProperty("frame"))
        val out = System.getProperty("out")
        val background = System.getProperty("background")
        val plugin = PlanetKitPluginProviderVirtualBackground.getPlugin()
        // -Dbackground picks picture mode and also picks which processing call is made below;
        // without it, blur uses -Dradius, 15 by default.
        if (background != null) {
            plugin.setVirtualBackgroundWithImage(decode(background))
        } else {
            plugin.setVirtualBackgroundWithBlur(System.getProperty("radius", "15").toInt())
        }
        val processor = plugin as InternalVirtualBackgroundProcessor
        processor.onDeviceRotationChanged(System.getProperty("orientation", "0").toInt())

        val size = "${frame.width}x${frame.height}"
        val results = ArrayBlockingQueue<ByteArray>(1)
        // Stores a copy, so later writes to the array passed in cannot change what is written out.
        val callback = { nv21: ByteArray -> results.put(nv21.copyOf()) }
        val imageProxy = object : ImageProxy {
            override fun close() {}
        }
        if (background != null) {
            val rotation = System.getProperty("rotation", "0").toInt()
            val camera = PlanetKitCameraType.valueOf(System.getProperty("camera", "FRONT"))
            processor.processImage(frame, imageProxy, rotation, camera, callback)
        } else {
            processor.processBlur(frame, imageProxy, callback)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Fails with an error if no frame arrives within 60 seconds.
        val nv21 = results.poll(60, TimeUnit.SECONDS) ?: error("no frame came back")
        File(out).writeBytes(nv21)
        println("${plugin.currentVirtualBackgroundType} $size NV21 written to $out")
        processor.release()
    }
}
