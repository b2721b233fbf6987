package com.linecorp.planetkit.plugin.virtualbackground.internal

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min

object ImageUtil {
    /**
     * Returns a new bitmap of the same size, each pixel the mean of the pixels within radius of it
     * along the row and then along the column. src is left as it was.
     */
    fun blur(src: Bitmap, radius: Int): Bitmap {
        val width = src.width
        val height = src.height
        val pixels = IntArray(width * height)
        src.getPixels(pixels, 0, width, 0, 0, width, height)
        val rowsBlurred = IntArray(pixels.size)
        boxBlur(pixels, rowsBlurred, height, width, width, 1, radius)
        boxBlur(rowsBlurred, pixels, width, height, 1, width, radius)
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Blurs lineCount lines of length pixels each, the lines lineStep apart and their pixels
     * pixelStep apart. The window is clipped at the ends of a line. Its channel sums slide along
     * the line: the pixel that enters is added and the one that leaves is taken away.
     */
    private fun boxBlur(src: IntArray, dst: IntArray, lineCount: Int, length: Int, lineStep: Int, pixelStep: Int, radius: Int) {
        val sums = IntArray(4)
        for (line in 0 until lineCount) {
            val start = line * lineStep
            sums.fill(0)
            for (j in 0 until min(radius, length)) addToSums(sums, src[start + j * pixelStep], 1)
            for (i in 0 until length) {
                if (i + radius < length) addToSums(sums, src[start + (i + radius) * pixelStep], 1)
                if (i - radius > 0) addToSums(sums, src[start + (i - radius - 1) * pixelStep], -1)
                val count = min(length - 1, i + radius) - max(0, i - radius) + 1
                var mean = 0
                for (channel in 0 until 4) {
                    mean = mean or ((sums[channel] + count / 2) / count shl (channel * 8))
                }
                dst[start + i * pixelStep] = mean
            }
        }
    }

    private fun addToSums(sums: IntArray, pixel: Int, sign: Int) {
        for (channel in 0 until 4) {
            sums[channel] += sign * ((pixel ushr (channel * 8)) and 0xff)
        }
    }

    /**
     * A full Y plane, then one V,U pair for each 2x2 block.
     */
    fun calculateNV21ByteArraySize(width: Int, height: Int): Int =
        width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)

    /**
     * Fills nv21 from ARGB pixels with BT.601 limited range, as camera NV21 frames use. Each 2x2
     * block takes its chroma from its top-left pixel.
     */
    fun convertBitmapToNV21(nv21: ByteArray, argb: IntArray, width: Int, height: Int) {
        val chromaRowSize = 2 * ((width + 1) / 2)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = argb[y * width + x]
                val r = (pixel shr 16) and 0xff
                val g = (pixel shr 8) and 0xff
                val b = pixel and 0xff
                nv21[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    val vu = width * height + (y / 2) * chromaRowSize + x
                    nv21[vu] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    nv21[vu + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
    }
}
