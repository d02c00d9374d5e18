/*
 * Liquid Glass through MainActivity: `setTheme` and `getProfile` on its channel, and the backdrop
 * and surface views that its registered factory creates, drawn with real graphics.
 */
package com.velsavan.music.zenmusic.liquid

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.velsavan.music.zenmusic.MainActivity
import com.velsavan.music.zenmusic.start.ZenStart.Companion.createView
import com.velsavan.music.zenmusic.start.ZenStart.Companion.draw
import com.velsavan.music.zenmusic.start.ZenStart.Companion.send
import com.velsavan.music.zenmusic.start.ZenStart.Companion.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/**
 * Each test starts the activity, then pushes a theme or sets ActivityManager's memory values. It
 * checks state read straight from ZenLiquidGlassEngine (tier, accentArgb, revision, enabled, dark)
 * or pixels that views from ZenStart.createView draw. The backdrop's private animator field is
 * read by reflection: null means no animation is running, and non-null means one was started. A
 * tier must be computed before the backdrop is created, because the backdrop decides at attach
 * time whether to animate.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiquidGlassTest {

    /**
     * Only the given pairs are sent. Absent keys take the engine's fallbacks, as
     * accentKeptUnlessANonZeroNumberComes shows.
     */
    private fun setTheme(activity: MainActivity, vararg args: Pair<String, Any?>) =
        send(activity, ZenLiquidGlassEngine.CHANNEL, "setTheme", mapOf(*args))

    /** The tier that computeTier derives at API 35 from this memory class and low-RAM flag. */
    private fun tierWith(activity: MainActivity, memoryClass: Int, lowRam: Boolean = false): String {
        val am = shadowOf(activity.getSystemService(ActivityManager::class.java))
        am.setMemoryClass(memoryClass)
        am.setIsLowRamDevice(lowRam)
        // The shadow values are set before computeTier runs, so it reads them. The result is read
        // back from the engine's tier.
        ZenLiquidGlassEngine.computeTier(activity)
        return ZenLiquidGlassEngine.tier
    }

    private fun animator(backdrop: View) =
        LiquidGlassBackdropView::class.java.getDeclaredField("animator").apply { isAccessible = true }.get(backdrop)

    /**
     * The mean of the red, green and blue channels, from 0 to 255; alpha is ignored.
     */
    private fun brightness(color: Int) = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3

    @Test
    fun themePushRepaintsBackdropAndSurface() {
        val activity = startMainActivity()
        // The accent goes as a Long because 0xFFFF0000 does not fit in a signed Int literal.
        assertEquals("null", setTheme(activity, "enabled" to true, "dark" to false, "accent" to 0xFFFF0000L))
        val backdrop = createView(activity, mapOf("kind" to "backdrop"), 120, 120)
        assertTrue(backdrop is LiquidGlassBackdropView)
        assertTrue(brightness(draw(backdrop, 120, 120).getPixel(60, 60)) > 180)
        val surface = createView(activity, mapOf("kind" to "surface", "radius" to 28), 200, 120)
        assertTrue(surface is LiquidGlassSurfaceView)
        // The accent glow is centred one radius in from the bottom-right corner.
        val glowRed = draw(surface, 200, 120).getPixel(172, 92)
        assertTrue(Color.red(glowRed) > Color.blue(glowRed) + 40)

        // The same surface is drawn again without being recreated, so the theme push has to reach
        // views that already exist.
        setTheme(activity, "enabled" to true, "dark" to true, "accent" to 0xFF0000FFL)
        val glowBlue = draw(surface, 200, 120).getPixel(172, 92)
        assertTrue(Color.blue(glowBlue) > Color.red(glowBlue) + 40)
        // A new backdrop under the dark theme has a dim centre, with brightness below 110.
        assertTrue(brightness(draw(createView(activity, mapOf("kind" to "backdrop"), 120, 120), 120, 120).getPixel(60, 60)) < 110)
    }

    @Test
    fun tierThresholds() {
        val activity = startMainActivity()
        assertEquals("high", tierWith(activity, 256))
        // 256 and above is high, 129 to 255 is mid, and 128 and below is low.
        assertEquals("mid", tierWith(activity, 255))
        assertEquals("mid", tierWith(activity, 129))
        assertEquals("low", tierWith(activity, 128))
        // The low-RAM flag gives low even with 512.
        assertEquals("low", tierWith(activity, 512, lowRam = true))
        // getProfile reports the tier left by the last computeTier, here low.
        assertEquals("""{"tier":"low","api":35}""", send(activity, ZenLiquidGlassEngine.CHANNEL, "getProfile", null))
    }

    @Test
    fun accentKeptUnlessANonZeroNumberComes() {
        val activity = startMainActivity()
        setTheme(activity, "accent" to 0xFF112233L)
        val revision = ZenLiquidGlassEngine.revision
        // A null, a string and a zero each leave the accent as it was, but each push still raises
        // revision by one, three in all.
        for (accent in listOf(null, "red", 0)) setTheme(activity, "accent" to accent)
        // toInt on the Long gives the signed Int that the engine stores.
        assertEquals(0xFF112233.toInt(), ZenLiquidGlassEngine.accentArgb)
        assertEquals(revision + 3, ZenLiquidGlassEngine.revision)
        // Missing flags fall back to disabled and dark.
        assertFalse(ZenLiquidGlassEngine.enabled)
        assertTrue(ZenLiquidGlassEngine.dark)
    }

    @Test
    fun backdropAnimatesWhileAttachedAndVisibleAndListensUntilDetached() {
        val activity = startMainActivity()
        // 192 is a mid tier, under which the attached backdrop animates.
        tierWith(activity, 192)
        val backdrop = createView(activity, mapOf("kind" to "backdrop"), 100, 100)
        assertNotNull(animator(backdrop))
        // Dispatching from the root reaches the backdrop, and GONE stops its animator and drops
        // it.
        backdrop.rootView.dispatchWindowVisibilityChanged(View.GONE)
        assertNull(animator(backdrop))
        backdrop.rootView.dispatchWindowVisibilityChanged(View.VISIBLE)
        assertNotNull(animator(backdrop))

        var calls = 0
        val listener: () -> Unit = { calls++ }
        ZenLiquidGlassEngine.addListener(listener)
        (backdrop.parent as ViewGroup).removeView(backdrop)
        // Removing the backdrop from its parent detaches it, which drops the animator.
        assertNull(animator(backdrop))
        setTheme(activity, "dark" to false)
        // The detached backdrop no longer listens, so nothing restarted its animator.
        assertNull(animator(backdrop))
        ZenLiquidGlassEngine.removeListener(listener)
        setTheme(activity, "dark" to true)
        // The listener counted only the first push, because it was removed before the second.
        assertEquals(1, calls)
    }

    @Test
    fun backdropLoopEndsWhereItBegins() {
        val activity = startMainActivity()
        // A high tier, so the backdrop gets an animator to drive.
        tierWith(activity, 256)
        val backdrop = createView(activity, mapOf("kind" to "backdrop"), 90, 160)
        val loop = animator(backdrop) as ValueAnimator
        // Fractions 0 and 1 are the two ends of the loop. Each colour channel must stay within 2
        // across them, so the loop repeats without a visible jump.
        loop.setCurrentFraction(0f)
        val first = draw(backdrop, 90, 160)
        loop.setCurrentFraction(1f)
        val last = draw(backdrop, 90, 160)
        for (x in 0 until 90 step 10) for (y in 0 until 160 step 10) {
            val a = first.getPixel(x, y)
            val b = last.getPixel(x, y)
            // Shifts of 0, 8 and 16 pick the blue, green and red bytes. Alpha is not compared.
            for (shift in intArrayOf(0, 8, 16)) assertTrue(abs((a shr shift and 0xFF) - (b shr shift and 0xFF)) <= 2)
        }
    }

    @Test
    fun lowTierRepaintsOnThemeWithNoAnimator() {
        val activity = startMainActivity()
        // 128 is the low tier, so attaching creates no animator.
        tierWith(activity, 128)
        val backdrop = createView(activity, mapOf("kind" to "backdrop"), 100, 100)
        assertNull(animator(backdrop))
        // The flag is cleared so that only the theme push can set it again.
        shadowOf(backdrop).clearWasInvalidated()
        setTheme(activity, "dark" to false)
        assertTrue(shadowOf(backdrop).wasInvalidated())
        assertNull(animator(backdrop))
    }
}
