// Stand-in for the Flutter engine's activity, which can't run here: it gets the engine from e() or
// starts one on the entrypoint p() names, hands it to h(), and keeps it where a test can reach it.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

open class d_2 : Activity() {
    lateinit var engine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = e(this) ?: FlutterEngine(this).also {
            val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
            it.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint(bundlePath, null, p()))
        }
        h(engine)
    }

    open fun e(context: Context): FlutterEngine? = null

    open fun h(flutterEngine: FlutterEngine) {}

    open fun p(): String = "main"
}
