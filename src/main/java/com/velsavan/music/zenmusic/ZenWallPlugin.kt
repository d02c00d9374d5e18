/*
 * Handles the single "set" call on a Flutter method channel by turning a URL into a screen-sized
 * bitmap and applying it as the home-screen wallpaper. The handler checks the arguments on the
 * calling thread, then a worker thread picks a frame source from the fromCanvas flag, passes the
 * decoded bitmap through fitToScreen and hands the result to WallpaperManager. Every reply to Dart
 * is posted back to the main looper through a guard flag.
 */
package com.velsavan.music.zenmusic

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL

/**
 * "Set your own wallpaper": apply a track's video frame OR its image as
 * the phone's home wallpaper with NO overlay. The video case grabs a real
 * frame via MediaMetadataRetriever; the image case downloads and decodes
 * the image — both are decoded here and fed to WallpaperManager.
 *
 * The bitmap is exported at the SCREEN's own size and aspect ratio: scaled
 * to cover the display and cropped to centre, so WallpaperManager has no
 * aspect mismatch to letterbox.
 *
 * Long-running work is done off the UI thread and the result is delivered
 * back at most ONCE, so result.success/error is never called twice.
 */
object ZenWallPlugin {
    private const val CHANNEL = "zen/zenwall"
    /**
     * All Result replies go through this handler, and the answered flag is read and written only
     * inside those posted blocks, so only the main thread touches it.
     */
    private val main = Handler(Looper.getMainLooper())

    fun register(engine: FlutterEngine, activity: MainActivity) {
        // Registering again on the same engine replaces the earlier handler for this channel name.
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method != "set") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                val url = call.argument<String>("url")
                // A missing fromCanvas argument falls back to the image-download path.
                val fromCanvas = call.argument<Boolean>("fromCanvas") ?: false
                // Checked before the thread starts, so a missing or empty url is reported at once
                // and no work is spawned.
                if (url.isNullOrEmpty()) {
                    result.error("INVALID", "url missing", null)
                    return@setMethodCallHandler
                }

                Thread {
                    // One-shot delivery shared by the success path and any
                    // error path — whichever fires first wins.
                    var answered = false
                    fun answer(block: () -> Unit) {
                        main.post {
                            // Posted blocks run in order on the main thread, so any answer after
                            // the first is dropped without effect.
                            if (answered) return@post
                            answered = true
                            block()
                        }
                    }
                    try {
                        // Both sources return null instead of throwing, which leads to the DECODE
                        // reply; exceptions from fitToScreen or setBitmap lead to FAIL.
                        val frame = if (fromCanvas) frameFromCanvas(url) else bitmapFromImage(url)
                        if (frame == null) {
                            answer { result.error("DECODE", "no bitmap for $url", null) }
                            return@Thread
                        }
                        val out = fitToScreen(frame, activity)
                        val wm = WallpaperManager.getInstance(activity)
                        // A null crop hint applies the whole bitmap, and FLAG_SYSTEM targets the
                        // home-screen wallpaper only.
                        wm.setBitmap(out, null, true, WallpaperManager.FLAG_SYSTEM)
                        answer { result.success(true) }
                    } catch (e: Exception) {
                        answer { result.error("FAIL", e.message, null) }
                    }
                }.start()
            }
    }

    /** Frame at 1 s of a (looping video) canvas, falling back to the frame at 0. */
    private fun frameFromCanvas(url: String): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(url, HashMap())
            // Times are in microseconds, so 1_000_000 is 1 s; CLOSEST_SYNC snaps to the nearest
            // keyframe, and time 0 is tried only when that returns null.
            mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            null
        } finally {
            // Release runs on success and failure alike; its own exceptions are swallowed so they
            // cannot replace the returned value.
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /** Static image (the thumbnail jpg) — decoded full size. */
    private fun bitmapFromImage(url: String): Bitmap? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ZenMusic")
            }
            // An error HTTP status throws from inputStream, and undecodable data makes
            // decodeStream return null; both end as null.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Pre-render [src] to EXACTLY the screen's dimensions (cover-fit +
     * centre-crop, like CSS object-fit:cover) so WallpaperManager has no
     * aspect mismatch to letterbox.
     */
    private fun fitToScreen(src: Bitmap, activity: MainActivity): Bitmap {
        val dm = activity.resources.displayMetrics
        // Cap very large screens at 2560 px on the longer side; both sides share one factor, so a
        // 1440x3200 display gives a 1152x2560 target with the screen's own aspect.
        val maxDim = 2560
        val cap = minOf(1f, maxDim.toFloat() / maxOf(dm.widthPixels, dm.heightPixels))
        val sw = (dm.widthPixels * cap).toInt().coerceAtLeast(1)
        val sh = (dm.heightPixels * cap).toInt().coerceAtLeast(1)

        // The larger ratio makes the image cover both axes: a 1920x1080 frame onto 1080x2400 gives
        // max(0.5625, 2.222) = 2.222, drawn about 4267x2400.
        val scale = maxOf(sw.toFloat() / src.width, sh.toFloat() / src.height)
        val dw = src.width * scale
        val dh = src.height * scale
        // Negative offsets split the overflow equally on both sides; in that example dx is about
        // -1593 and dy is 0.
        val dx = (sw - dw) / 2f
        val dy = (sh - dh) / 2f

        val out = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(src, null, RectF(dx, dy, dx + dw, dy + dh), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        // The source is released once drawn, so callers must not use it after this returns.
        if (src !== out && !src.isRecycled) src.recycle()
        return out
    }
}
