/*
 * Main screen of the app: the inherited onCreate gets the engine and hands it to h, which binds
 * the app-widget channel to a WidgetMethodHandler and forwards a widget tap's note to Dart. Only
 * after that does onCreate warm up the configure screen's engine.
 */
package ru.alterex.notes2

import android.os.Bundle

import io.flutter.embedding.android.d_2
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import ru.alterex.notes2.appWidget.NoteAppWidgetConfigureActivity
import ru.alterex.notes2.appWidget.WidgetMethodHandler

class MainActivity : d_2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NoteAppWidgetConfigureActivity.warmUpEngine(this)
    }

    override fun h(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor, "notes2.alterex.ru/app_widget")
        channel.setMethodCallHandler(WidgetMethodHandler(this))

        // The widget opens the app with the note's uid, which the Dart side then shows.
        if (intent?.action == "OPEN_NOTE") {
            // This runs only for an intent started by a widget tap, and its uid extra is passed on
            // unchanged.
            channel.invokeMethod("openNote", intent.getStringExtra("uid"))
        }
    }
}
