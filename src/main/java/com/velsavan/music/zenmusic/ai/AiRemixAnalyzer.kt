/*
 * Estimates a track's tempo in BPM from an audio file path. `analyze` first decodes the file with
 * MediaExtractor and MediaCodec, downmixes it to mono and resamples it. If a model file exists, it
 * builds a log-mel spectrogram and runs it through a cached ONNX Runtime session. If there is no
 * model, or it fails or gives a non-positive value, it falls back to onset-flux autocorrelation.
 * ONNX sessions and mel filterbanks are kept in concurrent maps for the object's lifetime, so
 * repeated calls with the same model path or the same rate and mel count reuse them.
 */
package com.velsavan.music.zenmusic.ai

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * On-device BPM analysis for AI Auto Remix:
 *   1) decode audio (MediaCodec) -> mono PCM at a target rate
 *   2) (optional) run a BPM-estimation ONNX model via ONNX Runtime
 *   3) if the model is absent or fails, fall back to an onset-energy autocorrelation
 *      tempo estimate computed fully in-app.
 * This object has no Flutter types, only plain Maps/paths in and a Map out.
 */
object AiRemixAnalyzer {

    /**
     * The environment is created lazily, on the first model run, so the DSP-only path never
     * touches ONNX Runtime.
     */
    private val env: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }
    /**
     * Keyed by model path; a session is created once per path and never closed or evicted here.
     */
    private val sessions = ConcurrentHashMap<String, OrtSession>()
    /**
     * Keyed by "sampleRate:nMels:FFT_WIN"; each value holds nMels rows of FFT_WIN/2 triangular
     * weights.
     */
    private val melCache = ConcurrentHashMap<String, Array<FloatArray>>()

    /** args: sampleRate, maxSeconds, melBins, frames, outputKind("regression"|"softmax_bins"), bins, minBpm, maxBpm */
    fun analyze(filePath: String, modelPath: String?, args: Map<String, Any?>): Map<String, Any?> {
        // Missing or non-numeric values fall back to 16000 Hz; anything else is clamped to
        // 8000..48000 before it drives resampling.
        val sr = (args["sampleRate"] as? Number)?.toInt()?.coerceIn(8000, 48000) ?: 16000
        // The decode length is clamped to 5..120 seconds, with a default of 45.
        val maxSec = (args["maxSeconds"] as? Number)?.toDouble()?.coerceIn(5.0, 120.0) ?: 45.0
        // A failed decode returns a result with bpm 0.0 and source "dsp" rather than an error, so
        // callers must treat 0.0 as "unknown".
        val pcm = decodeToMono(filePath, sr, maxSec) ?: return mapOf("bpm" to 0.0, "source" to "dsp")
        // At least 8192 mono samples are needed (about 0.51 s at 16 kHz); shorter input gives the
        // same 0.0 result.
        if (pcm.size < 8192) return mapOf("bpm" to 0.0, "source" to "dsp")

        // The model is tried only when a path is given and the file exists. Any throwable from it,
        // including session creation, is swallowed so the DSP path still runs.
        if (modelPath != null && File(modelPath).exists()) {
            try {
                val bpm = runModel(modelPath, pcm, sr, args)
                // A null or non-positive model output does not return; control drops to the DSP
                // estimate.
                if (bpm != null && bpm > 0) return mapOf("bpm" to bpm, "source" to "model")
            } catch (_: Throwable) {
                // fall through to DSP
            }
        }
        // This line is reached on every path where the model was absent or gave nothing usable.
        return mapOf("bpm" to dspTempo(pcm, sr), "source" to "dsp")
    }

    // ---------- ONNX model path ----------

    private fun runModel(modelPath: String, pcm: FloatArray, sr: Int, args: Map<String, Any?>): Double? {
        // The first call for a path compiles the session with default options, and later calls
        // reuse it.
        val session = sessions.getOrPut(modelPath) {
            env.createSession(modelPath, OrtSession.SessionOptions())
        }
        // Only the model's first input is fed; a model with no inputs yields null and so the DSP
        // fallback.
        val inputName = session.inputNames.firstOrNull() ?: return null
        // Derive shape from the model when possible, else use args, else defaults.
        val info = session.inputInfo[inputName]?.info as? TensorInfo
        // The last two dimensions are read as mel bins and frames; non-positive entries mean
        // dynamic and are ignored.
        val shape = info?.shape // may contain -1 / 0 for dynamic
        // A fixed (positive) model dimension wins; args fill only the dynamic ones.
        var nMels = (args["melBins"] as? Number)?.toInt() ?: 0
        var nFrames = (args["frames"] as? Number)?.toInt() ?: 0
        if (shape != null && shape.size >= 2) {
            val sMels = shape[shape.size - 2]
            val sFrames = shape[shape.size - 1]
            if (sMels > 0) nMels = sMels.toInt()
            if (sFrames > 0) nFrames = sFrames.toInt()
        }
        // These defaults apply only when neither args nor a fixed model dimension supplied a
        // positive size.
        if (nFrames <= 0) nFrames = 1291
        if (nMels <= 0) nMels = 96

        // Clamping comes after the defaults, so an oversized model or arg value is cut to 512 mels
        // and 4096 frames.
        nMels = nMels.coerceIn(8, 512)
        nFrames = nFrames.coerceIn(16, 4096)

        val mel = melSpectrogram(pcm, sr, nMels, nFrames) ?: return null
        val flat = FloatBuffer.wrap(mel)
        // The shape is [1, 1, nMels, nFrames], and the buffer is row-major with each mel row
        // contiguous, matching how melSpectrogram flattens it.
        val tensor = OnnxTensor.createTensor(env, flat, longArrayOf(1, 1, nMels.toLong(), nFrames.toLong()))
        // `use` closes both the input tensor and the run result even when returning early from
        // inside.
        tensor.use {
            session.run(mapOf(inputName to it)).use { result ->
                val raw = flattenFloats(result[0].value)
                if (raw.isEmpty()) return null
                val kind = (args["outputKind"] as? String) ?: "softmax_bins"
                val bins = (args["bins"] as? Number)?.toInt()?.coerceAtLeast(2) ?: 256
                val minBpm = (args["minBpm"] as? Number)?.toDouble() ?: 30.0
                val maxBpm = (args["maxBpm"] as? Number)?.toDouble() ?: 286.0
                // Any outputKind string other than "regression" is treated as a distribution over
                // BPM bins.
                return if (kind == "regression") {
                    // In regression mode, the first output value is taken as the BPM as-is.
                    raw[0].toDouble()
                } else {
                    var best = 0
                    // Argmax over the outputs; strict > keeps the earliest index on ties.
                    for (i in 1 until raw.size) if (raw[i] > raw[best]) best = i
                    // Maps the bin index linearly onto minBpm..maxBpm. For example, 256 bins from
                    // 30 to 286 with best = 90 give 30 + 256*90/255 ≈ 120.35.
                    minBpm + (maxBpm - minBpm) * best / max(1, bins - 1)
                }
            }
        }
    }

    /**
     * Follows the first element of nested arrays down at most four levels, so for output shaped
     * [1][N] it returns the N floats of batch 0.
     */
    private fun flattenFloats(v: Any?): FloatArray {
        var cur: Any? = v
        // unwrap [[ ... ]] to the leaf array
        var depth = 0
        while (cur is Array<*> && depth < 4) {
            // Any empty level gives an empty array, which runModel turns into null.
            if (cur.isEmpty()) return FloatArray(0)
            cur = cur[0]
            depth++
        }
        return when (cur) {
            is FloatArray -> cur
            is DoubleArray -> FloatArray(cur.size) { cur[it].toFloat() }
            is Float -> floatArrayOf(cur)
            is Number -> floatArrayOf(cur.toFloat())
            else -> FloatArray(0)
        }
    }

    // ---------- DSP fallback (onset energy + autocorrelation) ----------

    private const val FFT_WIN = 1024
    /**
     * With a 1024-sample window and 512-sample hop, frames overlap by half; at 16 kHz that is
     * 31.25 frames per second.
     */
    private const val FFT_HOP = 512

    /**
     * Builds triangular mel filters over the FFT_WIN/2 lowest FFT bins, spaced evenly on the mel
     * scale from 20 Hz up to Nyquist.
     */
    private fun melFilterbank(sr: Int, nMels: Int): Array<FloatArray> {
        val key = "$sr:$nMels:$FFT_WIN"
        melCache[key]?.let { return it }
        fun hzToMel(hz: Double) = 2595.0 * log10(1.0 + hz / 700.0)
        fun melToHz(mel: Double) = 700.0 * (10.0.pow(mel / 2595.0) - 1.0)
        val fMin = 20.0
        val fMax = sr.toDouble() / 2.0
        val melMin = hzToMel(fMin)
        val melMax = hzToMel(fMax)
        // nMels + 2 edge frequencies are needed because filter m uses points m, m+1 and m+2 as its
        // low, centre and high edges.
        val points = DoubleArray(nMels + 2) { melToHz(melMin + (melMax - melMin) * it / (nMels + 1)) }
        // Bin spacing is sr/1024; at 16 kHz each bin is 15.625 Hz.
        val binHz = sr.toDouble() / FFT_WIN
        val nFft = FFT_WIN / 2
        val fb = Array(nMels) { FloatArray(nFft) }
        for (m in 0 until nMels) {
            val lo = points[m]; val ce = points[m + 1]; val hi = points[m + 2]
            for (b in 0 until nFft) {
                val f = b * binHz
                // Strict bounds give zero weight at the edges. Weight rises linearly from lo to 1
                // at the centre, then falls back to 0 at hi.
                if (f > lo && f < hi) {
                    fb[m][b] = if (f <= ce) ((f - lo) / (ce - lo)).toFloat()
                    else ((hi - f) / (hi - ce)).toFloat()
                }
            }
        }
        // Concurrent callers may both build the same bank; the last write wins and the contents
        // are identical.
        melCache[key] = fb
        return fb
    }

    /**
     * Returns an nMels x nFrames log-power mel matrix flattened mel-major, or null if the input is
     * shorter than one window.
     */
    private fun melSpectrogram(pcm: FloatArray, sr: Int, nMels: Int, nFrames: Int): FloatArray? {
        if (pcm.size < FFT_WIN) return null
        val fb = melFilterbank(sr, nMels)
        val hop = FFT_HOP
        // A Hann window tapers each frame before the FFT.
        val window = DoubleArray(FFT_WIN) { 0.5 * (1.0 - cos(2.0 * PI * it / (FFT_WIN - 1))) }
        val re = DoubleArray(FFT_WIN)
        val im = DoubleArray(FFT_WIN)
        val power = DoubleArray(FFT_WIN / 2)
        val total = Array(nMels) { FloatArray(nFrames) }
        // Counts how many full windows fit. For example, 45 s at 16 kHz is 720000 samples, giving
        // (720000-1024)/512+1 = 1405 frames, of which the default 1291 are used.
        val nAvail = ((pcm.size - FFT_WIN) / hop) + 1
        val useFrames = min(nFrames, if (pcm.size >= FFT_WIN) nAvail else 0)
        // If audio runs out before nFrames, the remaining columns keep their initial 0 values.
        for (f in 0 until useFrames) {
            val start = f * hop
            for (i in 0 until FFT_WIN) { re[i] = pcm[start + i] * window[i]; im[i] = 0.0 }
            fft(re, im)
            // Only the first half of the spectrum is used, since the input is real and the upper
            // half mirrors it.
            for (i in 0 until FFT_WIN / 2) power[i] = re[i] * re[i] + im[i] * im[i]
            for (m in 0 until nMels) {
                var s = 0.0
                val filt = fb[m]
                for (i in 0 until FFT_WIN / 2) if (filt[i] > 0f) s += filt[i] * power[i]
                // The 1e-6 offset keeps ln finite for silent frames.
                total[m][f] = ln(s + 1e-6).toFloat()
            }
        }
        // flatten to [nMels * nFrames]
        val out = FloatArray(nMels * nFrames)
        for (m in 0 until nMels) {
            val row = total[m]
            System.arraycopy(row, 0, out, m * nFrames, nFrames)
        }
        return out
    }

    /**
     * In-place iterative radix-2 FFT with a negative exponent (forward transform). The array
     * length must be a power of two, which FFT_WIN = 1024 satisfies.
     */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // Reorders elements into bit-reversed index order so the butterfly passes below can work
        // in place.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wlenRe = cos(ang); val wlenIm = sin(ang)
            var i = 0
            while (i < n) {
                var wRe = 1.0; var wIm = 0.0
                val half = len shr 1
                for (k in 0 until half) {
                    val uRe = re[i + k]; val uIm = im[i + k]
                    val vRe = re[i + k + half] * wRe - im[i + k + half] * wIm
                    val vIm = re[i + k + half] * wIm + im[i + k + half] * wRe
                    re[i + k] = uRe + vRe; im[i + k] = uIm + vIm
                    re[i + k + half] = uRe - vRe; im[i + k + half] = uIm - vIm
                    // Rotates the twiddle factor by one step through complex multiplication
                    // instead of calling cos/sin for each k.
                    val nr = wRe * wlenRe - wIm * wlenIm
                    wIm = wRe * wlenIm + wIm * wlenRe
                    wRe = nr
                }
                i += len
            }
            len = len shl 1
        }
    }

    private fun dspTempo(pcm: FloatArray, sr: Int): Double {
        val hop = FFT_HOP
        // Energy is time-domain, with no window or FFT. At least 64 frames are needed, meaning
        // 1024 + 64*512 = 33792 samples, or about 2.1 s at 16 kHz.
        val nFrames = (pcm.size - FFT_WIN) / hop
        if (nFrames < 64) return 0.0
        // onset -> spectral flux (positive diff of frame energy)
        val energy = DoubleArray(nFrames)
        for (f in 0 until nFrames) {
            val start = f * hop
            var s = 0.0
            for (i in 0 until FFT_WIN) { val v = pcm[start + i].toDouble(); s += v * v }
            energy[f] = s
        }
        val flux = DoubleArray(nFrames)
        for (f in 1 until nFrames) {
            val d = energy[f] - energy[f - 1]
            // Only energy rises are kept, so decays do not count as onsets.
            flux[f] = if (d > 0) d else 0.0
        }
        // normalize
        var mean = 0.0
        for (f in 0 until nFrames) mean += flux[f]
        mean /= nFrames
        // A zero mean (silence, or energy that never rises) returns 0.0. Dividing by the mean
        // keeps scores on a comparable scale between tracks.
        if (mean <= 0) return 0.0
        for (f in 0 until nFrames) flux[f] /= mean

        val framesPerSec = sr.toDouble() / hop
        val minBpm = 60.0
        val maxBpm = 190.0
        var bestBpm = 0.0
        var bestScore = -1.0
        var bpm = minBpm
        // Scans 60..190 BPM in 0.5 steps, each converted to a frame lag. At 16 kHz, 120 BPM gives
        // 31.25*60/120 = 15.625, rounded to lag 16.
        while (bpm <= maxBpm) {
            val lag = (framesPerSec * 60.0 / bpm).roundToInt()
            // Lags that are too short or leave fewer than 8 overlapping frames are skipped. If
            // none qualify, the result stays 0.0.
            if (lag >= 2 && lag < nFrames - 8) {
                var score = 0.0
                val n = nFrames - lag
                for (f in 0 until n) score += flux[f] * flux[f + lag]
                // Dividing by the overlap length stops short lags from winning just because they
                // sum more products.
                score /= n
                // the half lag (double tempo) adds at half weight
                val halfLag = lag / 2
                if (halfLag >= 2 && nFrames - halfLag > 8) {
                    var halfScore = 0.0
                    val hn = nFrames - halfLag
                    for (f in 0 until hn) halfScore += flux[f] * flux[f + halfLag]
                    // For lag 16 the half lag is 8. Its mean product adds at weight 0.5, favouring
                    // tempos whose subdivisions also carry onsets.
                    score += halfScore / hn * 0.5
                }
                // Strict > keeps the lower BPM when two tempos score the same.
                if (score > bestScore) { bestScore = score; bestBpm = bpm }
            }
            bpm += 0.5
        }
        return bestBpm
    }

    // ---------- decoding ----------

    private fun decodeToMono(filePath: String, targetRate: Int, maxSeconds: Double): FloatArray? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(filePath)
            var trackIndex = -1
            var format: MediaFormat? = null
            // The first track whose MIME type starts with "audio/" is decoded; others are ignored.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) { trackIndex = i; format = f; break }
            }
            if (trackIndex < 0 || format == null) return null
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // The channel count is clamped to 1..8 before it is used as the downmix divisor.
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceIn(1, 8)
            extractor.selectTrack(trackIndex)

            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val samples = ArrayList<Float>(1 shl 18)
            val bufferInfo = MediaCodec.BufferInfo()
            var sawInEos = false
            var sawOutEos = false
            // The mono sample list holds one sample per frame, so maxSeconds of audio at srcRate.
            val maxTotal = (srcRate * maxSeconds).toLong()

            while (!sawOutEos && samples.size < maxTotal) {
                if (!sawInEos) {
                    // Both dequeue calls wait up to 10000 µs, so the loop alternates between
                    // feeding input and draining output without blocking for long.
                    val inIndex = codec.dequeueInputBuffer(10000)
                    if (inIndex >= 0) {
                        val inBuf = codec.getInputBuffer(inIndex)
                        if (inBuf == null) {
                            // A buffer that cannot be obtained is queued back empty so its index
                            // is returned to the codec.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, 0)
                        } else {
                            inBuf.clear()
                            val size = extractor.readSampleData(inBuf, 0)
                            if (size < 0) {
                                // Once the extractor has no more data, an empty end-of-stream
                                // buffer tells the decoder to flush; after that only output is
                                // drained.
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInEos = true
                            } else {
                                codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)
                if (outIndex >= 0) {
                    val outBuf = codec.getOutputBuffer(outIndex)
                    if (outBuf != null && bufferInfo.size > 0) {
                        // Native byte order must be set before viewing the bytes as floats or
                        // shorts.
                        outBuf.order(ByteOrder.nativeOrder())
                        val outFormat = codec.outputFormat
                        // If the output format has no PCM encoding key, getInteger throws and the
                        // data is read as 16-bit PCM.
                        val isFloat = try {
                            outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                        } catch (_: Exception) { false }
                        if (isFloat) {
                            val fb = outBuf.asFloatBuffer()
                            val count = fb.remaining() / channels
                            for (s in 0 until count) {
                                var sum = 0f
                                for (c in 0 until channels) sum += fb.get(s * channels + c)
                                // Interleaved channels are averaged into one mono sample.
                                samples.add(sum / channels)
                            }
                        } else {
                            val sb = outBuf.asShortBuffer()
                            val count = sb.remaining() / channels
                            for (s in 0 until count) {
                                var sum = 0f
                                // Dividing by 32768 scales 16-bit samples into [-1, 1).
                                for (c in 0 until channels) sum += sb.get(s * channels + c) / 32768f
                                samples.add(sum / channels)
                            }
                        }
                    }
                    // Each output buffer is released whether or not it held data, so the codec
                    // does not run out of buffers.
                    codec.releaseOutputBuffer(outIndex, false)
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutEos = true
                }
            }
            // resample to target rate
            val mono = FloatArray(samples.size)
            for (i in samples.indices) mono[i] = samples[i]
            return resample(mono, srcRate, targetRate)
        } catch (_: Throwable) {
            // Any decoding error, such as an unsupported format or missing key, makes the whole
            // decode return null.
            return null
        } finally {
            // Each release step is guarded separately, so a failing stop still lets release and
            // extractor cleanup run.
            try { codec?.stop() } catch (_: Throwable) {}
            try { codec?.release() } catch (_: Throwable) {}
            try { extractor.release() } catch (_: Throwable) {}
        }
    }

    /**
     * Linear-interpolation resampler. For 44100 to 16000 Hz the read position advances by 2.75625
     * source samples per output sample.
     */
    private fun resample(src: FloatArray, srcRate: Int, targetRate: Int): FloatArray {
        if (srcRate == targetRate || src.isEmpty()) return src
        val ratio = srcRate.toDouble() / targetRate
        // The length is computed in Long so size times rate cannot overflow Int.
        val outLen = (src.size.toLong() * targetRate / srcRate).toInt()
        if (outLen <= 0) return FloatArray(0)
        val out = FloatArray(outLen)
        var pos = 0.0
        for (i in 0 until outLen) {
            val idx = pos.toInt()
            val frac = pos - idx
            val a = src[idx]
            // At the last source sample there is no right neighbour, so it is held flat.
            val b = if (idx + 1 < src.size) src[idx + 1] else a
            out[i] = (a * (1.0 - frac) + b * frac).toFloat()
            pos += ratio
        }
        return out
    }
}
