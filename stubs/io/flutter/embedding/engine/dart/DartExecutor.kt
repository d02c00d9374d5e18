/*
 * Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart): the engine's messenger.
 * It keeps the handler set for each channel name and hands it the calls that the Dart side sends.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The messenger that MethodChannels are built on. */
    val binaryMessenger: BinaryMessenger get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        // As on a device, a channel with no handler answers as not implemented.
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
