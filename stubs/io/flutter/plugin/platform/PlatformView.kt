/*
 * Stand-in for Flutter's platform view types (io.flutter.plugin.platform): a native view shown
 * inside the Flutter UI, the factory that makes one for a view type, and the registry of factories.
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

/** A native view handed to Flutter. */
interface PlatformView {
    fun getView(): View?
    fun dispose()
}

/** Makes the views of one type, with the creation params that Dart passed. */
abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

/** The factories by view type. */
class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** Registers [factory] for [viewTypeId]; false when that type already has one. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    /** The factory for [viewTypeId], as Flutter looks it up when Dart asks for a view. */
    fun getFactory(viewTypeId: String): PlatformViewFactory? = factories[viewTypeId]
}

/** Owns the registry of view factories. */
class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
