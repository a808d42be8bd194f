/*
 * Hosts the Flutter configure screen for a new widget and stores the note the Dart side picks.
 * onCreate reads the widget id with the result preset to RESULT_CANCELED, so backing out discards
 * the widget. A "done" call on the method channel builds a WidgetNote, saves it for the id,
 * redraws the widget through NoteAppWidget.updateWidget and finishes with RESULT_OK. The Flutter
 * engine is cached under "app_widget_configure" and reused across launches, and warmUpEngine can
 * start it ahead of time.
 */
package ru.alterex.notes2.appWidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.flutter.FlutterInjector
import io.flutter.embedding.android.d_2
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import channel.ResultHelper

/**
 * The configuration screen for the [NoteAppWidget] AppWidget.
 */
class NoteAppWidgetConfigureActivity : d_2() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads it from the launch intent.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private val storage = WidgetPrefs(this)
    private var configureChannel: MethodChannel? = null

    private fun refreshWidget() {
        val manager = AppWidgetManager.getInstance(this)
        NoteAppWidget.updateWidget(this, manager, appWidgetId)
    }

    /**
     * The widget host reads EXTRA_APPWIDGET_ID from this result to confirm the widget's placement.
     */
    private fun finishWithResult() {
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(RESULT_OK, resultValue)
        finish()
    }

    /**
     * The note is stored before refreshWidget, since updateWidget reads the binding from
     * WidgetPrefs.
     */
    private fun saveWidget(note: NoteAppWidget.WidgetNote) {
        storage.putNoteForWidget(note, appWidgetId)
        refreshWidget()
        finishWithResult()
    }

    /**
     * Only "done" is handled. A call whose uid, title or text is null gets an error result, and
     * any other method gets notImplemented.
     */
    private fun handleDone(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "done") {
            val note = NoteAppWidget.WidgetNote.fromMethodCall(call)

            if (note == null) {
                ResultHelper.sendError(result, "Some of the arguments is null")
                return
            }

            saveWidget(note)
            result.success(true)
        } else  result.notImplemented()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before any early exit, so that finishing without a note cancels the widget.
        setResult(RESULT_CANCELED)

        appWidgetId = intent.extras!!.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        )

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        } else if (storage.getNote(appWidgetId) != null) {
            finishWithResult()
        }
    }

    /**
     * Routes every call on the engine's "notes2.alterex.ru/app_widget_configure" channel to
     * handleDone, and keeps the channel so onDestroy can detach the handler.
     */
    override fun h(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor, "notes2.alterex.ru/app_widget_configure")

        channel.setMethodCallHandler { call, result ->
            handleDone(call, result)
        }
        configureChannel = channel
    }

    /**
     * The cached engine outlives this screen, so the handler that holds the screen is released.
     */
    override fun onDestroy() {
        configureChannel?.setMethodCallHandler(null)
        super.onDestroy()
    }

    /**
     * Returns the engine cached under "app_widget_configure"; on a miss, a new one is built,
     * started and cached.
     */
    override fun e(context: Context): FlutterEngine =
        FlutterEngineCache.getInstance().get("app_widget_configure") ?: buildEngine(context)

    /**
     * Returns "widgetConfig", the same name buildEngine passes as the Dart entrypoint function.
     */
    override fun p(): String = "widgetConfig"

    companion object {
        /**
         * Runs widgetConfig from package:notes2/widget.dart and caches the engine, so later
         * screens reuse the running Dart state.
         */
        private fun buildEngine(context: Context): FlutterEngine {
            val engine = FlutterEngine(context)
            val loader = FlutterInjector.instance().flutterLoader()

            engine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(loader.findAppBundlePath(), "package:notes2/widget.dart", "widgetConfig")
            )

            FlutterEngineCache.getInstance().put("app_widget_configure", engine)
            return engine
        }

        /**
         * Does nothing when an engine is already cached, so repeated calls start the Dart
         * entrypoint at most once.
         */
        fun warmUpEngine(context: Context) {
            val cache = FlutterEngineCache.getInstance()
            if (cache.contains("app_widget_configure")) return

            buildEngine(context)
        }
    }
}
