/*
 * Answers Flutter method-channel calls about home-screen note widgets: pinning a new widget,
 * reporting whether pinning is offered, checking whether a note has widgets, and refreshing them.
 * onMethodCall builds a WidgetNote from the call arguments and passes it to a private helper, and
 * the helpers share one WidgetPrefs for widget state. Pin support and the MIUI branch both rest on
 * a system property read by running getprop.
 */
package ru.alterex.notes2.appWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import channel.ResultHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class WidgetMethodHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val MIUI_PROP_VERSION_NAME = "ro.miui.ui.version.name"
        private const val MIUI_VERSION_V10 = "V10"
        private const val MIUI_VERSION_V11 = "V11"
    }

    private val repository = WidgetPrefs(context)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "addWidget" -> {
                // requestPinAppWidget exists only from API 26, so older devices get an error
                // result instead of a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val noteData = NoteAppWidget.WidgetNote.fromMethodCall(call)!!
                    result.success(requestPinWidget(noteData))
                } else {
                    ResultHelper.sendError(result, "Pin request is not available. Add widget from Android menu")
                }
            }
            "isSupportedAdding" -> {
                result.success(isPinSupported)
            }
            "hasWidgetForTask" -> {
                // The argument must be the note uid as a bare string; any other argument type
                // fails the cast and throws.
                result.success(hasWidgetForTask(call.arguments as String))
            }
            "updateWidgets" -> {
                val noteData = NoteAppWidget.WidgetNote.fromMethodCall(call)!!
                result.success(updateWidgets(noteData))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns false when the launcher cannot take pin requests; otherwise returns what
     * requestPinAppWidget reports, which says only that the request was sent, not that the user
     * placed the widget.
     */
    private fun requestPinWidget(noteData: NoteAppWidget.WidgetNote): Boolean {
        var result = false

        noteData.run {
            val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)

            if (!appWidgetManager.isRequestPinAppWidgetSupported
            ) return false

            val myProvider = ComponentName(context, NoteAppWidget::class.java)

            // On MIUI the note is stored before the pin request is made
            if (isMiui) {
                repository.saveNote(this)
            }

            // The launcher fires this broadcast to NoteAppWidget once the widget is placed, with
            // the note's fields as extras under the ADDED_FROM_APP action.
            val actionCallback = Intent(context, NoteAppWidget::class.java)
            actionCallback.action = "ru.alterex.notes2.appWidget.NoteAppWidget.ADDED_FROM_APP"
            actionCallback.putExtras(this.toBundle())

            // From Android 12 a PendingIntent must declare mutability; FLAG_MUTABLE lets the
            // system add the new widget id to the callback, and FLAG_UPDATE_CURRENT swaps in the
            // latest note's extras for request code 0.
            val pin = PendingIntent.getBroadcast(context, 0, actionCallback,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else
                    PendingIntent.FLAG_UPDATE_CURRENT)

            result = appWidgetManager.requestPinAppWidget(myProvider, null, pin)

        }
        return result
    }

    private val isMiui: Boolean
        get() = !TextUtils.isEmpty(getSystemProperty(MIUI_PROP_VERSION_NAME))

    private val miuiVersionName: String?
        get() = getSystemProperty(MIUI_PROP_VERSION_NAME)

    /**
     * On API 26 and later, MIUI versions named exactly V10 or V11 count as unsupported; any other
     * name, or no MIUI at all, counts as supported.
     */
    private val isPinSupported: Boolean
        get() {
            var result = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val isUnsupportedVersion: Boolean = if (isMiui) {
                    val miuiVersion = miuiVersionName
                    MIUI_VERSION_V10 == miuiVersion || MIUI_VERSION_V11 == miuiVersion
                } else {
                    false
                }
                if (!isUnsupportedVersion) {
                    result = true
                }
            }
            return result
        }

    /**
     * Returns only the first line getprop prints; an IOException while starting or reading gives
     * null, and the finally block closes the reader on every path.
     */
    private fun getSystemProperty(propName: String): String? {
        var input: BufferedReader? = null
        var line: String? = null
        try {
            val p = Runtime.getRuntime().exec("getprop $propName")
            input = BufferedReader(InputStreamReader(p.inputStream), 1024)
            line = input.readLine()
            input.close()
        } catch (ex: IOException) {
            return null
        } finally {
            if (input != null) {
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return line
    }

    private fun hasWidgetForTask(uid: String): Boolean {
        return repository.getWidgetIds(uid).isNotEmpty()
    }

    /**
     * Saves the note and redraws only when its uid has at least one widget id, yet returns true
     * either way.
     */
    private fun updateWidgets(noteData: NoteAppWidget.WidgetNote): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        val widgetIds = repository.getWidgetIds(noteData.uid)
        if (widgetIds.isNotEmpty()) {
            repository.putNote(noteData)

            for (appWidgetId in widgetIds) {
                NoteAppWidget.updateWidget(context, appWidgetManager, appWidgetId)
            }
        }

        return true
    }
}
