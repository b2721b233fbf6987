// Stand-in for ML Kit's selfie segmentation (ML Kit and its model are not served here). It runs no
// model: a pixel of the frame's top-left colour is backdrop (0.0), any other pixel is person (1.0).
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter()
}

class Segmenter internal constructor() {
    fun process(image: InputImage): Task<SegmentationMask> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // One float per pixel in a heap buffer, in the order the native blend reads it.
        val buffer = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.nativeOrder())
        pixels.forEach { buffer.putFloat(if (it == pixels[0]) 0f else 1f) }
        buffer.rewind()
        return Tasks.forResult(SegmentationMask(buffer, bitmap.width, bitmap.height))
    }

    // It loads no model, so there is nothing to free.
    fun close() {}
}

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
