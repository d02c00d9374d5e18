/*
 * Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): runs no Dart, only holds the
 * message executor that channels talk through and the platform views' registry.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    /** Carries method calls between the Dart side and the handlers set on channels. */
    val dartExecutor = DartExecutor()

    /** Holds the factories registered for platform view types. */
    val platformViewsController = PlatformViewsController()
}
