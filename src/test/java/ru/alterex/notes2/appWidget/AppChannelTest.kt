/*
 * Exercises the two method channels through which Dart drives home-screen widgets: the configure
 * screen's channel and the main app's channel. fromDart plays the Dart side: it calls the handler
 * that the activity set on a channel, then idles the main looper so that any work the handler
 * posted runs before the Answer is read. Each test checks the widget's rendered views, the stored
 * bindings in prefs and storage, and the activity's finishing state, result and started intents.
 */
package ru.alterex.notes2.appWidget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import io.flutter.embedding.android.d_2
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import notes.notepad.notebook.tasks.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.alterex.notes2.MainActivity

/**
 * These names must match the channels the activities register, or the getValue lookup in
 * callFromDart throws.
 */
private const val CONFIGURE = "notes2.alterex.ru/app_widget_configure"
private const val APP = "notes2.alterex.ru/app_widget"

/** What the app answered to a call from the Dart side. */
class Answer : MethodChannel.Result {
    /**
     * Only the last answer is kept; all three fields stay at their defaults if the handler never
     * replies.
     */
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = errorMessage
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/** Plays the Dart side of a channel: sends a call to the handler the activity set on it. */
fun d_2.fromDart(channel: String, method: String, arguments: Any? = null) = Answer().also {
    engine.dartExecutor.callFromDart(channel, MethodCall(method, arguments), it)
    // Without idling, work the handler posted to the main thread would not have run when the test
    // reads the answer.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A note as the Dart side sends it: colours as 64-bit ints, the checklist as a list. */
fun noteArguments(uid: String, title: String?) = mapOf(
    "uid" to uid, "type" to 3, "title" to title, "text" to "",
    "backgroundColor" to 0xFF224400, "backgroundColorDark" to 0xFF000000, "textColor" to 0xFF000000,
    "textColorDark" to 0xFFFFFFFF, "iconColor" to 0xFF000000, "iconColorDark" to 0xFFFFFFFF,
    "countResources" to 0, "countTotalResources" to 0, "removed" to false, "list" to arrayListOf<Any>(),
)

@RunWith(RobolectricTestRunner::class)
class AppChannelTest {
    // setup() takes the activity through create, start and resume, so its engine and channel
    // handler exist once this returns.
    private fun configure(widgetId: Int) = Robolectric.buildActivity(
        NoteAppWidgetConfigureActivity::class.java,
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
    ).setup().get()

    @Test
    fun configureScreenStoresNoteForWidget() {
        val id = newWidget()
        val screen = configure(id)
        // The screen reuses the engine cached under "app_widget_configure" rather than starting
        // its own.
        assertSame(FlutterEngineCache.getInstance().get("app_widget_configure"), screen.engine)
        assertEquals("widgetConfig", screen.engine.dartExecutor.executedEntrypoints.single().dartEntrypointFunctionName)

        // A null title is rejected with this message, and nothing is stored for the widget.
        assertEquals("Some of the arguments is null", screen.fromDart(CONFIGURE, "done", noteArguments("c1", null)).error)
        assertNull(prefs.getNote(id))
        // "cancel" has no case in the handler, so the screen stays open.
        assertTrue(screen.fromDart(CONFIGURE, "cancel").notImplemented)
        assertFalse(screen.isFinishing)

        // A full note is stored and rendered on the widget, and the screen finishes with RESULT_OK
        // and the widget id for the launcher.
        assertEquals(true, screen.fromDart(CONFIGURE, "done", noteArguments("c1", "Configured")).value)
        assertEquals("Configured", widgets.getViewFor(id).text(R.id.appwidget_title))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun configureScreenFinishesAtOnce() {
        // Without a widget id there is nothing to configure, so the screen finishes at once as
        // cancelled.
        val noWidget = configure(AppWidgetManager.INVALID_APPWIDGET_ID)
        assertTrue(noWidget.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).resultCode)

        val id = newWidget()
        addFromApp(note(), id)
        // A widget that already has a note bound is treated as configured and finishes with
        // RESULT_OK without asking Dart.
        val configured = configure(id)
        assertTrue(configured.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(configured).resultCode)
    }

    @Test
    fun warmUpEngineBuildsOneEngine() {
        NoteAppWidgetConfigureActivity.warmUpEngine(context)
        val engine = FlutterEngineCache.getInstance().get("app_widget_configure")!!
        // A second warm-up finds the cached engine and runs no second entrypoint.
        NoteAppWidgetConfigureActivity.warmUpEngine(context)
        assertSame(engine, FlutterEngineCache.getInstance().get("app_widget_configure"))
        assertEquals(1, engine.dartExecutor.executedEntrypoints.size)
    }

    @Test
    fun addWidgetPinsThroughLauncher() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(true, app.fromDart(APP, "isSupportedAdding").value)

        widgets.setRequestPinAppWidgetSupported(false)
        // When the launcher cannot pin, addWidget answers false and binds no widget to the note.
        assertEquals(false, app.fromDart(APP, "addWidget", noteArguments("p1", "Pinned")).value)
        assertArrayEquals(intArrayOf(), prefs.getWidgetIds("p1"))

        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(true, app.fromDart(APP, "addWidget", noteArguments("p1", "Pinned")).value)
        // When pinning succeeds, exactly one widget ends up bound to p1 and shows its title.
        val id = prefs.getWidgetIds("p1").single()
        assertEquals("Pinned", widgets.getViewFor(id).text(R.id.appwidget_title))
    }

    @Test
    fun widgetChannelAnswersForShownNotes() {
        val id = newWidget()
        addFromApp(note(), id)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(true, app.fromDart(APP, "hasWidgetForTask", "n1").value)
        // The answer depends only on whether the uid has a bound widget; n9 has none.
        assertEquals(false, app.fromDart(APP, "hasWidgetForTask", "n9").value)

        assertEquals(true, app.fromDart(APP, "updateWidgets", noteArguments("n1", "Renamed")).value)
        assertEquals("Renamed", widgets.getViewFor(id).text(R.id.appwidget_title))
        // For a note with no widget, the call still answers true but stores none of its fields.
        assertEquals(true, app.fromDart(APP, "updateWidgets", noteArguments("n9", "Other")).value)
        assertNull(storage.getString("note_n9_title", null))

        // This method has no case in the app channel's handler.
        assertTrue(app.fromDart(APP, "removeWidget").notImplemented)
    }

    @Test
    fun tapOpensNoteInApp() {
        val id = newWidget()
        addFromApp(note(text = "milk"), id)
        val widget = widgets.getViewFor(id)
        // Taps on the widget's root and on a list row both launch MainActivity with OPEN_NOTE and
        // the note's uid.
        widget.findViewById<View>(R.id.widget_root).performClick()
        val open = shadowOf(context as Application).nextStartedActivity
        assertEquals("OPEN_NOTE", open.action)
        assertEquals("n1", open.getStringExtra("uid"))
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        widget.findViewById<ListView>(R.id.items_list).performItemClick(rows(widget).single(), 0, 0)
        val fromRow = shadowOf(context as Application).nextStartedActivity
        assertEquals("OPEN_NOTE", fromRow.action)
        assertEquals("n1", fromRow.getStringExtra("uid"))

        // Starting the app with that intent sends openNote to Dart exactly once, with the uid as
        // its argument.
        val app = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        val sent = app.engine.dartExecutor.sentToDart.getValue(APP).single()
        assertEquals("openNote", sent.method)
        assertEquals("n1", sent.arguments)
        // Bound to another note, the widget opens that one.
        addFromApp(note(uid = "n2"), id)
        widgets.getViewFor(id).findViewById<View>(R.id.widget_root).performClick()
        assertEquals("n2", shadowOf(context as Application).nextStartedActivity.getStringExtra("uid"))
    }
}
