/*
 * MainActivity started under Robolectric registers every channel and the Liquid Glass view
 * factory, and each answers from the project's code.
 */
package com.velsavan.music.zenmusic

import com.velsavan.music.zenmusic.liquid.ZenLiquidGlassEngine
import com.velsavan.music.zenmusic.liquid.ZenLiquidGlassPlatformView
import com.velsavan.music.zenmusic.start.ZenStart.Companion.send
import com.velsavan.music.zenmusic.start.ZenStart.Companion.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts one activity and sends a call on each channel through ZenStart's send, which turns each
 * reply into JSON text or "error CODE: message". It then takes the Liquid Glass factory from the
 * engine's registry and builds a view with it. Each assertion fails if its registration is absent.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun registersEveryChannelAndTheViewFactory() {
        val activity = startMainActivity()
        assertEquals("com.velsavan.music.zenmusic", activity.packageName)
        assertEquals("""{"tier":"low","api":35}""", send(activity, "zenmusic/liquid_glass", "getProfile", null))
        assertEquals("error INVALID: url missing", send(activity, "zen/zenwall", "set", emptyMap<String, Any>()))
        // A path with no file behind it still gives a success reply, bpm 0 from the dsp source,
        // rather than an error.
        assertEquals("""{"bpm":0,"source":"dsp"}""", send(activity, "zenmusic/ai_remix", "analyze", mapOf("path" to "/no/such.wav")))
        // No setCredentials comes first, so the reply is null, which send prints as the text null.
        assertEquals("null", send(activity, "zenmusic/lossless", "resolveStream", emptyMap<String, Any>()))
        val factory = activity.flutterEngine!!.platformViewsController.registry.getFactory(ZenLiquidGlassEngine.VIEW_TYPE)!!
        assertTrue(factory.create(activity, 1, mapOf("kind" to "backdrop")) is ZenLiquidGlassPlatformView)
    }
}
