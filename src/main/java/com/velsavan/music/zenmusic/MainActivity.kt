/*
 * The app's activity: a FlutterActivity whose configureFlutterEngine registers every native part
 * with the engine: the wallpaper and Liquid Glass channels, the Liquid Glass view factory, and the
 * AI remix and lossless addon channels. Channel work that takes time runs on a worker thread and
 * replies on the main thread.
 */
package com.velsavan.music.zenmusic

import android.content.Context
import com.velsavan.music.zenmusic.addon.LosslessMusicApi
import com.velsavan.music.zenmusic.addon.resolveStreamViaAddon
import com.velsavan.music.zenmusic.ai.AiRemixAnalyzer
import com.velsavan.music.zenmusic.liquid.ZenLiquidGlassEngine
import com.velsavan.music.zenmusic.liquid.ZenLiquidGlassPlatformView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class MainActivity : FlutterActivity() {

    /** Holds the addon credentials that Dart pushes on `zenmusic/lossless`. */
    private val losslessApi = LosslessMusicApi()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ZenWallPlugin.register(flutterEngine, this)
        ZenLiquidGlassEngine.register(flutterEngine, this)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            ZenLiquidGlassEngine.VIEW_TYPE,
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                @Suppress("UNCHECKED_CAST")
                override fun create(context: Context?, viewId: Int, args: Any?): PlatformView =
                    ZenLiquidGlassPlatformView(context ?: this@MainActivity, args as? Map<String, Any?>)
            }
        )
        registerAiRemix(flutterEngine)
        registerLossless(flutterEngine)
    }

    /** `zenmusic/ai_remix` `analyze {path, modelPath, ...analyzer args}` replies with {bpm, source}. */
    private fun registerAiRemix(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "zenmusic/ai_remix").setMethodCallHandler { call, result ->
            if (call.method != "analyze") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            @Suppress("UNCHECKED_CAST")
            val args = call.arguments as? Map<String, Any?> ?: emptyMap()
            Thread {
                val analysis = AiRemixAnalyzer.analyze(call.argument("path") ?: "", call.argument("modelPath"), args)
                runOnUiThread { result.success(analysis) }
            }.start()
        }
    }

    /**
     * `zenmusic/lossless`: `setCredentials {baseUrl, isAddon}` keeps them; `resolveStream` replies
     * with [url, quality], or null when the addon finds nothing.
     */
    private fun registerLossless(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "zenmusic/lossless").setMethodCallHandler { call, result ->
            when (call.method) {
                "setCredentials" -> {
                    losslessApi.setCredentials(LosslessMusicApi.Credentials(call.argument("baseUrl") ?: "", call.argument("isAddon") ?: false))
                    result.success(null)
                }
                "resolveStream" -> Thread {
                    // resolveFromAddon blocks rather than suspends, so this runs through on this thread.
                    suspend {
                        losslessApi.resolveStreamViaAddon(
                            call.argument<Number>("preferredQuality")?.toInt() ?: -1,
                            call.argument("title") ?: "",
                            call.argument("artist") ?: "",
                            call.argument("isDownload") ?: false,
                            call.argument<Number>("expectedDurationSeconds")?.toInt(),
                            call.argument("expectedAlbum"),
                            call.argument<List<String>>("excludedUrls")?.toSet() ?: emptySet()
                        )
                    }.startCoroutine(Continuation(EmptyCoroutineContext) { stream ->
                        runOnUiThread { result.success(stream.getOrNull()?.toList()) }
                    })
                }.start()
                else -> result.notImplemented()
            }
        }
    }
}
