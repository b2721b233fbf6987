/*
 * Robolectric tests drive the plug-in through the processor interface the SDK uses and check the
 * NV21 bytes it returns. Frames are a black backdrop with a red block, and the segmenter marks
 * pixels of the frame's top-left colour as backdrop, so the red block is the person. Each test
 * sets the mode and, for pictures, the device rotation, then await hands over a callback, idles
 * the main looper and waits for the single result. Expected values are BT.601 limited-range lumas:
 * 16 for black, 82 for red and 235 for white.
 */
package com.linecorp.planetkit.plugin.virtualbackground

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Log
import androidx.camera.core.ImageProxy
import com.linecorp.planetkit.plugin.InternalVirtualBackgroundProcessor
import com.linecorp.planetkit.plugin.PlanetKitPluginVirtualBackground.VirtualBackgroundType
import com.linecorp.planetkit.plugin.virtualbackground.internal.CameraVirtualBackgroundProcessor
import com.linecorp.planetkit.video.PlanetKitCameraType
import com.linecorp.planetkit.video.PlanetKitCameraType.BACK
import com.linecorp.planetkit.video.PlanetKitCameraType.FRONT
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VirtualBackgroundPluginTest {
    private val plugin = PlanetKitPluginProviderVirtualBackground.getPlugin() as InternalVirtualBackgroundProcessor
    /**
     * Records close() so tests can check that each frame handle was closed.
     */
    private val proxy = object : ImageProxy {
        var closed = false
        override fun close() {
            closed = true
        }
    }

    /** A black backdrop with a red person in the middle half. */
    private fun frame(width: Int = 10, height: Int = 20) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
            // For the default 10x20 frame the red block covers x 2..6 and y 5..14, so (4,6) is
            // person and the top-left corner is black backdrop.
            for (y in height / 4 until height * 3 / 4) for (x in width / 4 until width * 3 / 4) setPixel(x, y, Color.RED)
        }

    /** Left half white, right half black. */
    private fun picture(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
            for (y in 0 until height) for (x in 0 until width / 2) setPixel(x, y, Color.WHITE)
        }

    /** Runs the segmenter's listener on the main looper, then waits for the processor's thread. */
    private fun await(seconds: Long = 5, start: ((ByteArray) -> Unit) -> Unit): ByteArray? {
        val results = ArrayBlockingQueue<ByteArray>(1)
        start { results.put(it.copyOf()) }
        shadowOf(Looper.getMainLooper()).idle()
        return results.poll(seconds, TimeUnit.SECONDS)
    }

    private fun blur(frame: Bitmap = frame()) = await { plugin.processBlur(frame, proxy, it) }!!

    private fun image(rotation: Int = 0, camera: PlanetKitCameraType = FRONT, frame: Bitmap = frame()) =
        await { plugin.processImage(frame, proxy, rotation, camera, it) }

    private fun ByteArray.u8(index: Int) = this[index].toInt() and 0xff

    /**
     * Indexes the Y plane with a row width of 10, so it is only valid for 10-wide frames. For
     * example, (4,6) is byte 64.
     */
    private fun ByteArray.luma(x: Int, y: Int) = u8(y * 10 + x)

    @Test
    fun getPluginReturnsTheOneProcessor() {
        val plugin = PlanetKitPluginProviderVirtualBackground.getPlugin()
        assertTrue(plugin is CameraVirtualBackgroundProcessor)
        assertSame(plugin, PlanetKitPluginProviderVirtualBackground.getPlugin())
        assertEquals("1.0.1", plugin.version)
    }

    @Test
    fun modeFollowsTheLastChoice() {
        plugin.setVirtualBackgroundWithBlur(5)
        assertEquals(VirtualBackgroundType.BLUR, plugin.currentVirtualBackgroundType)
        plugin.setVirtualBackgroundWithImage(picture(4, 4))
        assertEquals(VirtualBackgroundType.IMAGE, plugin.currentVirtualBackgroundType)
        plugin.clearVirtualBackground()
        assertEquals(VirtualBackgroundType.NONE, plugin.currentVirtualBackgroundType)
    }

    @Test
    fun blurKeepsThePersonAndBlursTheBackdrop() {
        plugin.setVirtualBackgroundWithBlur(2)
        val nv21 = blur()
        assertTrue(proxy.closed)
        // 300 bytes: a 200-byte Y plane, then 5x10 blocks of one V,U pair each.
        assertEquals(10 * 20 * 3 / 2, nv21.size)
        // Red person: BT.601 Y 82, then V 240 and U 90 for a 2x2 block inside it.
        assertEquals(listOf(82, 240, 90), listOf(nv21.luma(4, 6), nv21.u8(234), nv21.u8(235)))
        // Black backdrop far from the person; beside it, red is blurred in.
        assertEquals(listOf(16, 128), listOf(nv21.luma(0, 0), nv21.u8(200)))
        // The range excludes both pure black (16) and pure red (82), so only a mixed value passes.
        // Column 0 is two pixels left of the red that starts at column 2.
        assertTrue(nv21.luma(0, 10) in 17..81)
    }

    @Test
    fun blurRadiusIsClampedToOneToTwentyFive() {
        fun blurWith(radius: Int): ByteArray {
            plugin.setVirtualBackgroundWithBlur(radius)
            return blur(frame(64, 64))
        }
        // 0 matching 1 and 40 matching 25 shows clamping at both ends, and 1 differing from 25
        // shows that the radius does take effect within the range.
        assertArrayEquals(blurWith(1), blurWith(0))
        assertArrayEquals(blurWith(25), blurWith(40))
        assertFalse(blurWith(1).contentEquals(blurWith(25)))
    }

    @Test
    fun imagePutsTheCroppedPictureBehindThePerson() {
        plugin.onDeviceRotationChanged(0)
        plugin.setVirtualBackgroundWithImage(picture(20, 10))
        // Scaled 2x to cover 10x20, the middle 10 of 40 columns: white on the left, black on the right.
        val nv21 = image()!!
        assertTrue(proxy.closed)
        // Columns 0 and 9 show the white and black halves, and (4,6) is in the red person, so the
        // frame's own 82 shows through.
        assertEquals(listOf(235, 16, 82), listOf(nv21.luma(0, 0), nv21.luma(9, 0), nv21.luma(4, 6)))
    }

    @Test
    fun pictureTurnsWithRotationCameraAndDeviceOrientation() {
        plugin.setVirtualBackgroundWithImage(picture(20, 10))
        // FRONT, a quarter turn, device at 0: 270 degrees, the black right half on top.
        plugin.onDeviceRotationChanged(0)
        assertEquals(16, image(1)!!.luma(0, 0))
        // Device at 90: BACK turns back to 0 degrees, FRONT on to 180.
        plugin.onDeviceRotationChanged(90)
        assertEquals(235, image(1, BACK)!!.luma(0, 0))
        assertEquals(16, image(1, FRONT)!!.luma(0, 0))
    }

    @Test
    fun scaledPictureIsReusedUntilSizeOrientationOrCameraChanges() {
        plugin.onDeviceRotationChanged(0)
        val picture = picture(20, 10)
        plugin.setVirtualBackgroundWithImage(picture)
        // Reads byte 0, the top-left luma, so it works for any frame width.
        fun corner(camera: PlanetKitCameraType, width: Int = 10) = image(0, camera, frame(width, 20))!!.u8(0)
        assertEquals(235, corner(FRONT))
        // The picture is blanked after being set, so a white corner can only come from a scaled
        // copy made earlier.
        picture.eraseColor(Color.BLACK)
        assertEquals(235, corner(FRONT))
        // Switching camera forces a new copy, made from the now-black picture.
        assertEquals(16, corner(BACK))
        picture.eraseColor(Color.WHITE)
        // A 12-wide frame changes the size, so the now-white picture is scaled again.
        assertEquals(235, corner(BACK, 12))
        picture.eraseColor(Color.BLACK)
        plugin.onDeviceRotationChanged(0)
        // Passing the same 0 rotation again still leads to a new copy, as the black corner shows.
        assertEquals(16, corner(BACK, 12))
    }

    @Test
    fun pictureOfTheFrameSizeStaysUsable() {
        plugin.onDeviceRotationChanged(0)
        // Immutable, as BitmapFactory gives it, and needing no rotation or scale.
        val picture = picture(10, 20).copy(Bitmap.Config.ARGB_8888, false)
        plugin.setVirtualBackgroundWithImage(picture)
        assertEquals(235, image()!!.luma(0, 0))
        // The processor must not recycle a caller's picture, even when it can use it unscaled.
        assertFalse(picture.isRecycled)
    }

    @Test
    fun imageWithoutPictureWarnsAndGivesNothing() {
        plugin.clearVirtualBackground()
        ShadowLog.clear()
        val frame = frame()
        assertNull(await(0) { plugin.processImage(frame, proxy, 0, FRONT, it) })
        assertTrue(proxy.closed)
        // Without a picture the frame is recycled and the proxy closed, and no result comes back.
        assertTrue(frame.isRecycled)
        assertTrue(ShadowLog.getLogsForTag("CameraVirtualBackgroundProcessor").any { it.type == Log.WARN })
    }

    @Test
    fun releasedProcessorClosesFramesWithoutResult() {
        // A separate instance from the one getPlugin returns, released before it gets any frame.
        val processor = CameraVirtualBackgroundProcessor()
        processor.release()
        val frame = frame()
        assertNull(await(0) { processor.processBlur(frame, proxy, it) })
        assertTrue(proxy.closed)
        assertTrue(frame.isRecycled)
    }
}
