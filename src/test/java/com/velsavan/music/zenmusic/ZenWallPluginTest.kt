/*
 * `zen/zenwall` `set` through MainActivity's channel: a picture served on loopback, or a video's
 * frame, becomes a wallpaper of exactly the screen's size, covered and cropped at the centre.
 */
package com.velsavan.music.zenmusic

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Color
import com.sun.net.httpserver.HttpServer
import com.velsavan.music.zenmusic.start.ZenStart.Companion.send
import com.velsavan.music.zenmusic.start.ZenStart.Companion.serveFrame
import com.velsavan.music.zenmusic.start.ZenStart.Companion.startMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/**
 * Each test starts a fresh activity and gives `set` a source. The source is either a PNG served on
 * loopback or a frame registered through serveFrame. The test then reads the system wallpaper back
 * from Robolectric's WallpaperManager shadow. NATIVE graphics mode makes bitmaps hold real pixels,
 * so the getPixel checks test the real scaling and cropping. One HttpServer belongs to each test
 * instance and is stopped after each test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZenWallPluginTest {

    /**
     * Port 0 lets the system pick a free port, and servePhoto reads the bound port back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stopServer() = server.stop(0)

    /** Serves [bitmap] as a PNG at /photo.png; every other path is a 404. */
    private fun servePhoto(bitmap: Bitmap): String {
        // PNG is lossless, so the served bytes decode to exactly the pixels of the bitmap.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/photo.png"
            // A length of -1 tells HttpServer that no body follows, so a 404 sends headers only
            // and the exchange is then closed.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            if (found) exchange.responseBody.use { it.write(png) } else exchange.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /**
     * The colour fills all 40x40 pixels, so any point sampled after scaling reads that colour.
     */
    private fun solid(color: Int) = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun wallpaper(activity: MainActivity) =
        shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!

    @Test
    fun imageBecomesScreenSizedWallpaperCroppedAtTheCentre() {
        // 200x100 in three bands; covering the 320x470 screen scales it by 4.7, so only the
        // middle band (x 66 to 134) stays in view.
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) {
            photo.setPixel(x, y, if (x < 60) Color.RED else if (x < 140) Color.GREEN else Color.BLUE)
        }
        val base = servePhoto(photo)
        val activity = startMainActivity()
        assertEquals("true", send(activity, "zen/zenwall", "set", mapOf("url" to "$base/photo.png")))
        val wall = wallpaper(activity)
        val dm = activity.resources.displayMetrics
        assertEquals(dm.widthPixels to dm.heightPixels, wall.width to wall.height)
        // The top-left corner, the bottom-right corner and the centre all land in the green band,
        // which shows the crop is even on both sides.
        for ((x, y) in listOf(0 to 0, wall.width - 1 to wall.height - 1, wall.width / 2 to wall.height / 2)) {
            assertEquals(Color.GREEN, wall.getPixel(x, y))
        }
    }

    @Test
    fun videoFrameAtOneSecondElseAtZero() {
        // The same URL has a frame at 1,000,000 µs (1 s) and one at 0, and green wins, so the
        // frame at 1 s is taken first.
        serveFrame("https://video.test/one.mp4", 1_000_000L, solid(Color.GREEN))
        serveFrame("https://video.test/one.mp4", 0L, solid(Color.RED))
        // zero.mp4 has only a frame at 0, so `set` falls back to it.
        serveFrame("https://video.test/zero.mp4", 0L, solid(Color.BLUE))
        val activity = startMainActivity()
        assertEquals("true", send(activity, "zen/zenwall", "set", mapOf("url" to "https://video.test/one.mp4", "fromCanvas" to true)))
        assertEquals(Color.GREEN, wallpaper(activity).getPixel(5, 5))
        assertEquals("true", send(activity, "zen/zenwall", "set", mapOf("url" to "https://video.test/zero.mp4", "fromCanvas" to true)))
        assertEquals(Color.BLUE, wallpaper(activity).getPixel(5, 5))
    }

    @Test
    fun errorsForNothingToDecodeAndNoUrl() {
        val base = servePhoto(solid(Color.RED))
        val activity = startMainActivity()
        // The server answers 404 for any path except /photo.png, so nothing decodes and the error
        // names the full URL.
        assertEquals("error DECODE: no bitmap for $base/missing.png", send(activity, "zen/zenwall", "set", mapOf("url" to "$base/missing.png")))
        // An empty url is reported like a missing one.
        assertEquals("error INVALID: url missing", send(activity, "zen/zenwall", "set", mapOf("url" to "")))
    }

    @Test
    @Config(qualifiers = "w1440dp-h3200dp-mdpi")
    fun largeScreenIsCappedAtTheSameAspect() {
        val base = servePhoto(solid(Color.RED))
        val activity = startMainActivity()
        assertEquals("true", send(activity, "zen/zenwall", "set", mapOf("url" to "$base/photo.png")))
        val wall = wallpaper(activity)
        // The screen here is 1440x3200 px, and the wallpaper is 0.8 of each side (1152 = 1440 ×
        // 0.8, 2560 = 3200 × 0.8), so the aspect ratio stays 0.45.
        assertEquals(1152 to 2560, wall.width to wall.height)
    }
}
