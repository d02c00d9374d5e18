/*
 * Draws one rounded, translucent glass panel from four gradient layers sized to the view.
 * buildShaders creates every gradient and the rounded clip path from the current size, the
 * engine's dark flag and its accent. It also records which revision and theme it used.
 * onSizeChanged calls it on every resize, and onDraw calls it again whenever the engine revision
 * or dark flag has changed. The view registers no engine listener, so a theme change appears on
 * its next draw.
 */
package com.velsavan.music.zenmusic.liquid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * One Liquid Glass surface, drawn as flat 2D layers:
 *   1. a top-brighter translucent white body tint
 *   2. a horizontal specular hairline on the rounded outline
 *   3. a soft diagonal white sheen, clipped to the rounded shape
 *   4. an accent-tinted glow off the bottom-right corner
 *
 * The shaders are rebuilt only on size change or when the engine's theme revision changes.
 */
class LiquidGlassSurfaceView(context: Context, creationParams: Map<String, Any?>? = null) : View(context) {

    private val density = context.resources.displayMetrics.density
    /**
     * Corner radius comes from the "radius" creation parameter in dp, default 20, converted to
     * pixels; 20 at density 2.75 gives 55 px, and a non-number value keeps the default.
     */
    private var radiusPx = ((creationParams?.get("radius") as? Number)?.toFloat() ?: 20f) * density

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hairlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val clipPath = Path()
    private val rect = RectF()
    /**
     * -1 never matches an engine revision, which starts at 0 and only increments, so the first
     * draw rebuilds unless onSizeChanged already has.
     */
    private var builtAtRevision = -1
    private var builtForDark: Boolean? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buildShaders(w.toFloat(), h.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        // Re-tint on theme change without re-measuring.
        val currentDark = ZenLiquidGlassEngine.dark
        // Every setTheme push bumps the revision, so any push rebuilds the shaders here, even one
        // that leaves the colours unchanged.
        if (builtAtRevision != ZenLiquidGlassEngine.revision || builtForDark != currentDark) {
            buildShaders(width.toFloat(), height.toFloat())
        }
        // A zero-size view draws nothing, because buildShaders returned before laying out rect.
        if (width == 0 || height == 0) return

        // Body and hairline are drawn unclipped; only the sheen and glow below need the rounded
        // clip.
        canvas.drawRoundRect(rect, radiusPx, radiusPx, fillPaint)
        canvas.drawRoundRect(rect, radiusPx, radiusPx, hairlinePaint)

        val save = canvas.save()
        canvas.clipPath(clipPath)
        canvas.drawRect(rect, sheenPaint)
        // The glow is centred one radius in from the bottom-right corner and reaches 1.6 × radius;
        // this must stay equal to the rimPaint gradient built in buildShaders.
        canvas.drawCircle(
            rect.right - radiusPx, rect.bottom - radiusPx,
            radiusPx * 1.6f, rimPaint,
        )
        canvas.restoreToCount(save)
    }

    private fun buildShaders(w: Float, h: Float) {
        val dark = ZenLiquidGlassEngine.dark
        builtAtRevision = ZenLiquidGlassEngine.revision
        builtForDark = dark
        // Revision and theme are recorded before the size check, so a zero-size call does not
        // force a rebuild on every draw; the next onSizeChanged lays everything out.
        if (w <= 0 || h <= 0) return

        rect.set(0f, 0f, w, h)
        clipPath.reset()
        clipPath.addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW)

        // Glass body: a white tint fading from top to bottom, fainter in dark mode.
        val topAlpha = if (dark) 46 else 89
        val bottomAlpha = if (dark) 18 else 40
        // Alphas out of 255: dark mode fades from about 18% to 7% white, light mode from about 35%
        // to 16%.
        fillPaint.shader = LinearGradient(
            0f, 0f, 0f, h,
            Color.argb(topAlpha, 255, 255, 255),
            Color.argb(bottomAlpha, 255, 255, 255),
            Shader.TileMode.CLAMP,
        )

        // Specular edge light: a hairline stroke whose white peaks at 42% of the
        // width and fades to nothing at the left and right edges.
        val rimAlpha = if (dark) 92 else 153
        hairlinePaint.style = Paint.Style.STROKE
        // Stroke width is in pixels, so this is one dp; the gradient spans x from 0 to w, so on a
        // 300 px view the brightest point is at x = 126.
        hairlinePaint.strokeWidth = density
        hairlinePaint.shader = LinearGradient(
            0f, 0f, w, 0f,
            intArrayOf(
                Color.argb(0, 255, 255, 255),
                Color.argb(rimAlpha, 255, 255, 255),
                Color.argb(0, 255, 255, 255),
            ),
            floatArrayOf(0f, 0.42f, 1f),
            Shader.TileMode.CLAMP,
        )

        // Soft diagonal white sheen.
        val sheen = if (dark) 20 else 46
        // The gradient runs along the diagonal from the top-left to the bottom-right corner; CLAMP
        // keeps the first 12% and last 15% of that line fully transparent.
        sheenPaint.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(
                Color.argb(0, 255, 255, 255),
                Color.argb(sheen, 255, 255, 255),
                Color.argb(0, 255, 255, 255),
            ),
            floatArrayOf(0.12f, 0.42f, 0.85f),
            Shader.TileMode.CLAMP,
        )

        // Accent rim glow off the bottom-right corner.
        val accent = ZenLiquidGlassEngine.accentArgb
        val glowAlpha = if (dark) 48 else 38
        rimPaint.shader = RadialGradient(
            rect.right - radiusPx, rect.bottom - radiusPx,
            radiusPx * 1.6f,
            intArrayOf(
                Color.argb(glowAlpha, Color.red(accent), Color.green(accent), Color.blue(accent)),
                Color.argb(0, Color.red(accent), Color.green(accent), Color.blue(accent)),
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
}
