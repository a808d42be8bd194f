// Stand-in for the Flutter engine, which can't run here: only the members the app calls. A call
// sent to Dart is recorded by the engine's DartExecutor, where a test answers it.
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartExecutor

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** Reads one argument of a call whose arguments are a map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: DartExecutor, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.getOrPut(name) { mutableListOf() }.add(MethodCall(method, arguments))
    }
}
