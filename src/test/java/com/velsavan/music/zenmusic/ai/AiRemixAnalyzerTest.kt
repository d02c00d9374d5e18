/*
 * AI remix BPM through MainActivity's `zenmusic/ai_remix` channel and AiRemixAnalyzer, on click
 * tracks made here and served by Robolectric's MediaExtractor/MediaCodec shadows. bpm-model.onnx
 * takes a fixed [1, 1, 8, 16] input and outputs 256 values: 128 first, the largest at index 90.
 */
package com.velsavan.music.zenmusic.ai

import com.velsavan.music.zenmusic.start.ZenStart.Companion.send
import com.velsavan.music.zenmusic.start.ZenStart.Companion.serveAudio
import com.velsavan.music.zenmusic.start.ZenStart.Companion.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AiRemixAnalyzerTest {

    private val model = File(javaClass.getResource("/bpm-model.onnx")!!.toURI()).path

    /**
     * [seconds] of 16 kHz 16-bit PCM: [silentSeconds] of silence, then a 10 ms click on every beat
     * at [bpm], and with [eighths] one between each two beats too.
     */
    private fun clicks(bpm: Double, seconds: Double, channels: Int = 1, silentSeconds: Double = 0.0, eighths: Boolean = false): ByteArray {
        val frames = (16000 * seconds).toInt()
        val out = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        val interval = 16000 * 60.0 / bpm / (if (eighths) 2 else 1)
        for (i in 0 until frames) {
            val t = i - 16000 * silentSeconds
            val v = if (t >= 0 && t % interval < 160) (12000 * sin(t % interval * 0.4)).toInt() else 0
            repeat(channels) { out.putShort(v.toShort()) }
        }
        return out.array()
    }

    private fun analyze(path: String, modelPath: String?, vararg args: Pair<String, Any?>) =
        AiRemixAnalyzer.analyze(path, modelPath, mapOf(*args))

    private fun bpmOf(reply: String) = Regex(""""bpm":([0-9.]+)""").find(reply)!!.groupValues[1].toDouble()

    @Test
    fun clickTrackTempoThroughTheChannel() {
        serveAudio("/music/click120.wav", 16000, 1, clicks(120.0, 10.0, eighths = true))
        serveAudio("/music/click90.wav", 16000, 1, clicks(90.0, 10.0))
        val activity = startMainActivity()
        val at120 = send(activity, "zenmusic/ai_remix", "analyze", mapOf("path" to "/music/click120.wav"))
        val at90 = send(activity, "zenmusic/ai_remix", "analyze", mapOf("path" to "/music/click90.wav"))
        // One frame of lag is about 7 BPM at 120 and 4 BPM at 90 (31.25 frames a second).
        assertEquals(120.0, bpmOf(at120), 7.0)
        assertEquals(90.0, bpmOf(at90), 4.0)
        assertTrue(at120.endsWith(""""source":"dsp"}""") && at90.endsWith(""""source":"dsp"}"""))
    }

    @Test
    fun modelOutputIsTheBpmElseTheDspEstimate() {
        serveAudio("/music/model.wav", 16000, 1, clicks(90.0, 4.0))
        // Args sized for another model: the model's own fixed 8 x 16 input wins.
        assertEquals(mapOf("bpm" to 128.0, "source" to "model"),
            analyze("/music/model.wav", model, "outputKind" to "regression", "melBins" to 96, "frames" to 1291))
        // softmax_bins maps the largest output's index 90 onto 30..286 over 256 bins.
        assertEquals(30.0 + 256.0 * 90 / 255, analyze("/music/model.wav", model)["bpm"] as Double, 1e-9)
        val broken = File.createTempFile("broken", ".onnx").apply { writeText("not a model") }
        assertEquals(analyze("/music/model.wav", null), analyze("/music/model.wav", broken.path))
    }

    @Test
    fun tooShortOrUndecodableGivesZero() {
        serveAudio("/music/short.wav", 16000, 1, clicks(90.0, 8191 / 16000.0))
        val zero = mapOf("bpm" to 0.0, "source" to "dsp")
        assertEquals(zero, analyze("/music/short.wav", model))
        assertEquals(zero, analyze("/music/missing.wav", model))
    }

    @Test
    fun stereoIsDecodedForMaxSecondsOnly() {
        // Six silent seconds first: decoding only the first five leaves nothing to measure.
        serveAudio("/music/stereo.wav", 16000, 2, clicks(90.0, 12.0, channels = 2, silentSeconds = 6.0))
        assertEquals(0.0, analyze("/music/stereo.wav", null, "maxSeconds" to 5)["bpm"])
    }
}
