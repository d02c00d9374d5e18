/*
 * Paints an animated backdrop of five soft colour blobs and one accent highlight, all placed from
 * a single phase angle. A ValueAnimator turns phase by 2π every 30 seconds, over a loop of 200
 * turns that ends where it began, and requests redraws, throttled by the engine's tier. onDraw
 * reads phase and the engine's dark flag and accent on every frame. Attach, visibility and engine
 * theme callbacks start, stop or restart the animator, and in the low tier the view repaints once
 * per start instead.
 */
package com.velsavan.music.zenmusic.liquid

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * The living colour backdrop: a handful of large radial blobs drifting on a slow
 * phase, topped by a single accent-tinted highlight.
 *
 * Mobile-safe:
 *   - only RadialGradient fills of a few large blobs per frame,
 *   - the shader allocation is per blob per frame,
 *   - paused when off-screen, never allocates a bitmap.
 */
class LiquidGlassBackdropView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Current angle in radians, 0 to 400π, written by the animator and read by onDraw; in the low
     * tier it keeps whatever value it last had.
     */
    private var phase = 0f
    /**
     * Millisecond time of the last redraw requested in the mid tier; starting at 0 makes the first
     * update always pass the 24 ms check.
     */
    private var lastFrameMs = 0L
    private var animator: ValueAnimator? = null
    private var needsRedraw = true

    /**
     * Registered with the engine only while attached; every theme push restarts the animation, so
     * the new palette is painted even when no animator is running.
     */
    private val themeListener: () -> Unit = {
        needsRedraw = true
        kick()
    }

    // Each blob is a single radial fill per frame.
    private val blobColorsDark = intArrayOf(
        0xFF5B4B8A.toInt(),
        0xFF14536B.toInt(),
        0xFF7A3B5E.toInt(),
        0xFF2E3A8C.toInt(),
        0xFF3F6E5A.toInt(),
    )
    private val blobColorsLight = intArrayOf(
        0xFFF2C4CE.toInt(),
        0xFFBFD8F2.toInt(),
        0xFFCDEBD8.toInt(),
        0xFFD8CCF2.toInt(),
        0xFFF2E4C0.toInt(),
    )
    // Blob geometry: radius as a fraction of the longer edge of the view; orbit speed; phase offset.
    private val blobRadius = floatArrayOf(0.62f, 0.55f, 0.50f, 0.58f, 0.45f)
    /**
     * Per-blob angular rates; onDraw multiplies them by 6 horizontally and 4.5 vertically, so blob
     * 0 turns about 0.11 × 6 × 2π ≈ 4.1 rad in each 30 s turn of phase.
     */
    private val blobSpeed = floatArrayOf(0.11f, 0.16f, 0.08f, 0.13f, 0.19f)
    private val blobPhase = floatArrayOf(0.0f, 1.4f, 2.6f, 4.1f, 5.3f)
    // Peak opacity of each blob's centre (scaled by 0.9 in light mode).
    private val blobAlpha = floatArrayOf(0.55f, 0.50f, 0.45f, 0.40f, 0.35f)

    // Perf tier from the engine: high = every animation frame, mid = at most one frame per 24 ms.
    private val frameIntervalMs get() = when (ZenLiquidGlassEngine.tier) {
        "high" -> 0L
        "mid" -> 24L
        else -> 0L
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ZenLiquidGlassEngine.addListener(themeListener)
        startAnim()
    }

    override fun onDetachedFromWindow() {
        ZenLiquidGlassEngine.removeListener(themeListener)
        stopAnim()
        super.onDetachedFromWindow()
    }

    /**
     * Pauses the animator whenever the window is hidden and restarts it on return, separately from
     * attach and detach.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) startAnim() else stopAnim()
    }

    private fun startAnim() {
        needsRedraw = true
        // Low tier: no ticking animator at all — the backdrop repaints only when
        // started or when its theme changes, with phase frozen at its last value.
        if (ZenLiquidGlassEngine.tier == "low") {
            invalidate()
            return
        }
        // Cancels any running animator first, so repeated starts from attach, visibility and theme
        // changes never leave two animators writing phase.
        stopAnim()
        // 200 turns: every rate that onDraw multiplies phase by, times 200, is a whole number, so
        // each blob and the highlight are back at their start when the loop repeats.
        val a = ValueAnimator.ofFloat(0f, (Math.PI * 2 * 200).toFloat()).apply {
            duration = 30_000L * 200
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                // High tier posts on every update; mid tier posts at most once per 24 ms, so
                // updates 16 and 32 ms after a post skip and then post.
                if (frameIntervalMs == 0L) {
                    postInvalidateOnAnimation()
                } else {
                    val now = System.nanoTime() / 1_000_000L
                    if (now - lastFrameMs >= frameIntervalMs) {
                        lastFrameMs = now
                        postInvalidateOnAnimation()
                    }
                }
            }
        }
        a.start()
        animator = a
    }

    private fun stopAnim() {
        animator?.cancel()
        animator = null
    }

    private fun kick() {
        // Theme flipped — force a fresh frame in case the clock driver was idle.
        stopAnim()
        startAnim()
    }

    override fun onDraw(canvas: Canvas) {
        val dark = ZenLiquidGlassEngine.dark
        // Solid base colour goes down first; the blobs and highlight blend over it.
        canvas.drawColor(if (dark) 0xFF07070C.toInt() else 0xFFF4F5FB.toInt())

        val palette = if (dark) blobColorsDark else blobColorsLight
        val w = width.toFloat()
        val h = height.toFloat()
        // The longer edge sets the blob size so blobs span a tall portrait view; for example, 1080
        // × 2340 gives r = 2340 and a radius of about 1451 px for blob 0.
        val r = max(w, h)

        for (b in palette.indices) {
            // Each centre moves within 36% of the width and 34% of the height around the middle;
            // at phase 0, blob 0 sits at x = 0.86w, y = 0.5h.
            val cx = w * (0.5f + 0.36f * cos(phase * blobSpeed[b] * 6f + blobPhase[b]))
            val cy = h * (0.5f + 0.34f * sin(phase * blobSpeed[b] * 4.5f + blobPhase[b] * 1.7f))
            val rr = r * blobRadius[b]
            // Peak alpha out of 255: for blob 0 it is 140 in dark mode and 126 in light mode (0.55
            // × 0.9 × 255, truncated).
            val alpha = (blobAlpha[b] * (if (dark) 1f else 0.9f) * 255f).toInt()
            val base = palette[b]
            val inner = Color.argb(
                alpha,
                Color.red(base), Color.green(base), Color.blue(base),
            )
            val outer = Color.argb(
                0,
                Color.red(base), Color.green(base), Color.blue(base),
            )
            // The gradient fades from peak alpha at the centre to fully transparent at rr, and
            // CLAMP keeps everything beyond rr transparent, so filling the whole rect shows only a
            // soft disc.
            paint.shader = RadialGradient(
                cx, cy, rr,
                intArrayOf(inner, outer),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, w, h, paint)
        }
        // A single accent-tinted highlight drifting over the blobs.
        val accent = ZenLiquidGlassEngine.accentArgb
        // After truncation this is 86 in dark mode and 76 in light mode.
        val accAlpha = (if (dark) 0.34f else 0.30f) * 255f
        // The highlight follows its own slower orbit with radius 0.4 r, independent of the blob
        // tables.
        val accCx = w * (0.5f + 0.30f * cos(phase * 0.54f + 2.2f))
        val accCy = h * (0.5f + 0.30f * sin(phase * 0.54f + 3.4f))
        paint.shader = RadialGradient(
            accCx, accCy, r * 0.4f,
            intArrayOf(
                Color.argb(accAlpha.toInt(), Color.red(accent), Color.green(accent), Color.blue(accent)),
                Color.argb(0, Color.red(accent), Color.green(accent), Color.blue(accent)),
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, paint)
        // Clears the shader so the paint no longer holds the last gradient between frames.
        paint.shader = null
        needsRedraw = false
    }
}
