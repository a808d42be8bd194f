// Stand-in for the Flutter engine, which can't run here: no Dart runs. It records the entrypoints
// started, the handler the app sets on each channel and the calls the app sends to Dart, so that a
// test can play the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    class DartEntrypoint(
        val pathToBundle: String,
        val dartEntrypointLibrary: String?,
        val dartEntrypointFunctionName: String,
    )

    val executedEntrypoints = mutableListOf<DartEntrypoint>()
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sentToDart = HashMap<String, MutableList<MethodCall>>()

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        /**
         * Every call is recorded, unlike Flutter, which ignores a second entrypoint on a running
         * executor.
         */
        executedEntrypoints.add(entrypoint)
    }

    /** Plays the Dart side: hands a call to the handler the app set on the channel. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers.getValue(channel).onMethodCall(call, result)
    }
}
