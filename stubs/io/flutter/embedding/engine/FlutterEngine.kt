// Stand-in for the Flutter engine, which can't run here: only the members the app calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * The context is ignored here, unlike Flutter's engine, which uses it to start its native side.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun contains(engineId: String): Boolean = engines.containsKey(engineId)

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    companion object {
        private val cache = FlutterEngineCache()

        @JvmStatic
        fun getInstance(): FlutterEngineCache = cache
    }
}
