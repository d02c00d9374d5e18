/*
 * Wraps one native view for Flutter, chosen once from the "kind" creation parameter: "backdrop"
 * gives the animated backdrop, and anything else, including no kind, gives a glass surface that
 * also receives the params.
 */
package com.velsavan.music.zenmusic.liquid

import android.content.Context
import android.view.View
import io.flutter.plugin.platform.PlatformView

/**
 * Routes the Dart-requested view kind to the right surface:
 *   - "backdrop" → the living colour field drawn behind the route,
 *   - anything else (default "surface") → one translucent glass piece.
 */
class ZenLiquidGlassPlatformView(
    private val context: Context,
    params: Map<String, Any?>?,
) : PlatformView {

    private val view: View = when (params?.get("kind") as? String ?: "surface") {
        "backdrop" -> LiquidGlassBackdropView(context)
        else -> LiquidGlassSurfaceView(context, params)
    }

    override fun getView(): View = view

    /**
     * The backdrop stops its animator and unsubscribes in onDetachedFromWindow.
     */
    override fun dispose() { /* nothing to release */ }
}
