/*
 * Stand-in for Flutter's method channel types (io.flutter.plugin.common): BinaryMessenger,
 * MethodChannel with its handler and Result, MethodCall and the message codecs. Calls travel as
 * objects rather than encoded bytes, so the codecs here only name the type.
 */
package io.flutter.plugin.common

/** The channel transport; in this stand-in it carries MethodCall objects to the handlers. */
interface BinaryMessenger {
    /** Sets, or with null clears, the handler that receives calls sent on [channel]. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Plays the Dart side: hands [call] to the handler set for [channel], which answers [reply]. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result)
}

/** A named channel on [messenger] that Dart invokes methods on. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** Sets the handler for calls on this channel; null clears it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    /** Receives one call and answers it through [Result]. */
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: a value, an error, or not implemented. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

/** One call from Dart: the method's name and its arguments, a map for named arguments. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The named argument [key], or null when there is none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** Encodes and decodes messages; only its type is used here. */
interface MessageCodec<T>

/** The codec for standard Dart values: null, booleans, numbers, strings, lists and maps. */
class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
