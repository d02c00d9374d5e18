/*
 * The start: runs MainActivity under Robolectric, which stands in for the device, and plays the
 * Dart side from the command line. Its words are taken in order:
 *   CHANNEL METHOD JSON    send the call through the engine's messenger and print the reply;
 *                          after a wallpaper `set`, the home-screen wallpaper is saved as a PNG
 *   --view JSON WxH        create a `zen_liquid_glass` view with those creation params through
 *                          the registered factory, attach it at that size and save it as a PNG
 *   --wav FILE             serve a 16-bit PCM WAV file to MediaExtractor/MediaCodec under its path
 *   --frame URL IMAGE      serve an image file as the frame at 1 s of the video at URL
 *   --out DIR              where the PNGs go (default target/start)
 */
package com.velsavan.music.zenmusic.start

import android.Manifest
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.velsavan.music.zenmusic.MainActivity
import com.velsavan.music.zenmusic.liquid.ZenLiquidGlassEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.system.exitProcess

/** Hands the command line to [ZenStart], which JUnit runs inside Robolectric's sandbox. */
fun main(args: Array<String>) {
    System.setProperty(ZenStart.ARGS, args.joinToString("\u0000"))
    val result = JUnitCore.runClasses(ZenStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZenStart {

    @Test
    fun start() {
        val words = System.getProperty(ARGS).orEmpty().split("\u0000").filter { it.isNotEmpty() }
        val activity = startMainActivity()
        var out = File("target/start")
        var saved = 0
        var i = 0
        while (i < words.size) {
            when (words[i]) {
                "--out" -> out = File(words[i + 1]).also { i += 2 }
                "--wav" -> serveWav(words[i + 1]).also { i += 2 }
                "--frame" -> serveFrame(words[i + 1], 1_000_000L, File(words[i + 2]).inputStream().use { BitmapFactory.decodeStream(it) }).also { i += 3 }
                "--view" -> {
                    val (w, h) = words[i + 2].split("x").map { it.toInt() }
                    val view = createView(activity, fromJson(words[i + 1]), w, h)
                    println("view ${words[i + 1]} ${w}x$h -> ${savePng(draw(view, w, h), out, "view-${++saved}")}")
                    i += 3
                }
                else -> {
                    val (channel, method) = words[i] to words[i + 1]
                    val reply = send(activity, channel, method, fromJson(words.getOrElse(i + 2) { "null" }))
                    println("$channel $method -> $reply")
                    if (channel == "zen/zenwall" && reply == "true") {
                        val wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
                        println("wallpaper ${wallpaper.width}x${wallpaper.height} -> ${savePng(wallpaper, out, "wallpaper-${++saved}")}")
                    }
                    i += 3
                }
            }
        }
    }

    companion object {
        const val ARGS = "zen.start.args"

        /** Starts MainActivity with the permissions its manifest asks for granted, as on install. */
        fun startMainActivity(): MainActivity {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.SET_WALLPAPER)
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /**
         * Plays Dart: sends METHOD with [arguments] on [channel], runs the main looper until the
         * reply comes and gives it as text: the value as JSON, "error CODE: message" or
         * "not implemented".
         */
        fun send(activity: MainActivity, channel: String, method: String, arguments: Any?): String {
            var reply: String? = null
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = JSONObject.wrap(result).toString().replace("\\/", "/") }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
                override fun notImplemented() { reply = "not implemented" }
            })
            val deadline = System.currentTimeMillis() + 120_000
            while (reply == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                if (reply == null) Thread.sleep(10)
            }
            return reply ?: "no reply"
        }

        /** Creates a view through the factory registered for `zen_liquid_glass` and attaches it at w x h. */
        fun createView(activity: MainActivity, params: Any?, w: Int, h: Int): View {
            val factory = activity.flutterEngine!!.platformViewsController.registry.getFactory(ZenLiquidGlassEngine.VIEW_TYPE)!!
            val view = factory.create(activity, 0, params).getView()!!
            val root = FrameLayout(activity)
            root.addView(view, FrameLayout.LayoutParams(w, h))
            activity.setContentView(root)
            shadowOf(Looper.getMainLooper()).idle()
            return view
        }

        /** What [view] draws at w x h. */
        fun draw(view: View, w: Int, h: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap
        }

        /** Serves a 16-bit PCM WAV file to MediaExtractor as an audio/raw track under its own path. */
        fun serveWav(path: String) {
            val bytes = File(path).readBytes()
            val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var rate = 0
            var channels = 1
            var data = ByteArray(0)
            var pos = 12
            while (pos + 8 <= bytes.size) {
                val size = le.getInt(pos + 4)
                when (String(bytes, pos, 4, Charsets.US_ASCII)) {
                    "fmt " -> { channels = le.getShort(pos + 10).toInt(); rate = le.getInt(pos + 12) }
                    "data" -> data = bytes.copyOfRange(pos + 8, minOf(bytes.size, pos + 8 + size))
                }
                pos += 8 + size + (size and 1)
            }
            serveAudio(path, rate, channels, data)
        }

        /** Serves interleaved 16-bit little-endian PCM [data] as an audio/raw track that MediaCodec passes through. */
        fun serveAudio(path: String, rate: Int, channels: Int, data: ByteArray) {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data)
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        }

        /** Serves [frame] as the frame at [timeUs] of the video at [url]. */
        fun serveFrame(url: String, timeUs: Long, frame: Bitmap) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(url), timeUs, frame)
        }

        /** JSON text as the values Dart's codec hands over: maps, lists, numbers, strings, null. */
        fun fromJson(text: String): Any? = plain(JSONTokener(text).nextValue())

        private fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }

        private fun savePng(bitmap: Bitmap, dir: File, name: String): String {
            dir.mkdirs()
            val file = File(dir, "$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file.path
        }
    }
}
