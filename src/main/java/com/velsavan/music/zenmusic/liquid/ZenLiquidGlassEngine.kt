/*
 * Holds process-wide Liquid Glass state that Dart sets over a method channel and that native views
 * read while drawing. register computes the device tier and then installs the channel handler.
 * setTheme updates the enabled, dark and accent fields, bumps revision and notifies listeners.
 * getProfile reports the tier and API level back to Dart. Backdrop views subscribe through
 * addListener, while surface views compare revision on each draw.
 */
package com.velsavan.music.zenmusic.liquid

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Native side of Liquid Glass:
 *   - the method channel Dart pushes the resolved theme to (Dart resolves
 *     light/dark — [dark] is always already concrete),
 *   - the perf tier, computed from the device profile,
 *   - theme-change fan-out to live backdrop/surface views.
 */
object ZenLiquidGlassEngine {

    const val CHANNEL = "zenmusic/liquid_glass"
    const val VIEW_TYPE = "zen_liquid_glass"

    private var channel: MethodChannel? = null

    /** Pushed from Dart via `setTheme` (default false). */
    @Volatile var enabled: Boolean = false
        private set

    /** Mirrors the effective app theme. True before Dart pushes the first theme. */
    @Volatile var dark: Boolean = true
        private set

    /** Active accent as an opaque ARGB int, pushed from Dart via `setTheme`. */
    @Volatile var accentArgb: Int = 0xFF7C8CF8.toInt()
        private set

    /**
     * Perf tier: "high" (API 33+ and memory class ≥ 256 MB) / "mid" (API 28+ and
     * memory class > 128 MB) / "low" (otherwise, or a low-RAM device). Only the
     * ambient backdrop's animation rate depends on it.
     */
    @Volatile var tier: String = "mid"
        private set

    /**
     * Guarded by its own lock, because views add and remove themselves while bump iterates it.
     */
    private val listeners = mutableListOf<() -> Unit>()

    /** Bumped on every theme push so views know to rebuild their shaders. */
    @Volatile var revision: Int = 0
        private set

    /** Wire the method channel after computing the perf tier. */
    fun register(engine: FlutterEngine, activity: Activity) {
        // Runs first so the tier is already set when Dart first calls getProfile.
        computeTier(activity)

        val ch = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
        ch.setMethodCallHandler { call, callResult ->
            when (call.method) {
                "setTheme" -> {
                    // A missing enabled argument falls back to false.
                    enabled = call.argument<Boolean>("enabled") ?: false
                    // A missing dark argument falls back to true. Accent is read as any Number
                    // because the Dart codec sends values above 2^31 − 1, such as an opaque ARGB
                    // colour, as a Long; toInt keeps the low 32 bits, and a missing, non-numeric
                    // or zero accent keeps the previous one.
                    dark = call.argument<Boolean>("dark") ?: true
                    (call.arguments as? Map<*, *>)?.get("accent")
                        ?.let { a -> (a as? Number)?.toInt()?.takeIf { it != 0 } }
                        ?.let { accentArgb = it }
                    // Runs only after every field has its new value, so listeners see the complete
                    // theme.
                    bump()
                    callResult.success(null)
                }
                "getProfile" -> {
                    callResult.success(mapOf("tier" to tier, "api" to Build.VERSION.SDK_INT))
                }
                else -> callResult.notImplemented()
            }
        }
        channel = ch
    }

    /** Decide the perf tier from the device profile; a missing ActivityManager counts as 96 MB. */
    fun computeTier(activity: Activity) {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRam = am?.isLowRamDevice ?: false
        val mem = am?.memoryClass ?: 96
        // For example, API 30 with a 192 MB memory class is neither low nor high and lands on mid;
        // API 33 needs at least 256 MB for high, and any class of 128 MB or less is low.
        tier = when {
            lowRam || Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> "low"
            mem <= 128 -> "low"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mem >= 256 -> "high"
            else -> "mid"
        }
    }

    fun addListener(fn: () -> Unit) { synchronized(listeners) { listeners.add(fn) } }
    fun removeListener(fn: () -> Unit) { synchronized(listeners) { listeners.remove(fn) } }

    private fun bump() {
        synchronized(listeners) {
            // Revision increments before listeners run, so a view redrawing from a listener sees
            // the new value; iterating a copy lets a listener add or remove listeners during the
            // loop, since the lock is reentrant for the calling thread.
            revision++
            listeners.toList().forEach { it() }
        }
    }
}
