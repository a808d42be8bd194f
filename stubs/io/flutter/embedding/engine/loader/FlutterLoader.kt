// Stand-in for the Flutter engine, which can't run here: only the members the app calls.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    /** The folder of the app's Dart bundle inside its assets. */
    fun findAppBundlePath(): String = "flutter_assets"
}
