/*
 * Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android), which no registry here
 * serves: when created it makes a FlutterEngine and hands it to configureFlutterEngine, where the
 * app registers its channels and views. It shows no Flutter UI.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    /** The engine made in onCreate; public in this stand-in so the start and tests can play Dart. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** Called once the engine exists, for the app to register its plugins with it. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
