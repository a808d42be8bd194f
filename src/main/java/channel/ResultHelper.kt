package channel

import io.flutter.plugin.common.MethodChannel

object ResultHelper {
    /**
     * Answers the Dart side with an error that carries the message.
     */
    fun sendError(result: MethodChannel.Result, message: String) {
        // Every failure goes out with the code "ERROR", so only the message tells them apart.
        result.error("ERROR", message, null)
    }
}
