// Stand-in for the Flutter engine, which can't run here: only the members the app calls.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val injector = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = injector
    }
}
