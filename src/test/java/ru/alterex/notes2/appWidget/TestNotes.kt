package ru.alterex.notes2.appWidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import notes.notepad.notebook.tasks.R
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAbsListView

val context: Context get() = RuntimeEnvironment.getApplication()
val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
val prefs get() = WidgetPrefs(context)
/**
 * The file WidgetPrefs keeps notes in; keys read as note_<uid>_<field>, such as note_n1_title.
 */
val storage get() = context.getSharedPreferences("ru.alterex.notes2.appWidget.NoteAppWidgetPersistence", 0)

/**
 * taskId matches note()'s default uid n1.
 */
fun subtask(title: String, completed: Boolean): JSONObject = JSONObject()
    .put("uid", "s-$title").put("completed", completed).put("title", title)
    .put("position", 0).put("removed", false).put("taskId", "n1")

/** A note whose six colours are 0, or colors, colors + 1, ... in the constructor's order. */
fun note(
    type: Int = 3, title: String = "Title", text: String = "", list: JSONArray = JSONArray(),
    colors: Int = 0, counted: Int = 0, removed: Boolean = false, uid: String = "n1",
): NoteAppWidget.WidgetNote {
    // Colour 0 means the layout's own colour, so colors 0 keeps all six at 0 rather than 0 to 5;
    // colors 100 gives 100 to 105.
    val c = IntArray(6) { if (colors == 0) 0 else colors + it }
    // The total count is always 5, so counted 2 shows as 2/5.
    return NoteAppWidget.WidgetNote(
        uid, type, title, text, c[0], c[1], c[2], c[3], c[4], c[5], counted, 5, removed, list.toString(),
    )
}

/**
 * Creating a widget runs the provider's update, where a fresh unbound note can be claimed.
 */
fun newWidget(): Int = widgets.createWidget(NoteAppWidget::class.java, R.layout.title_without_content)

/** Sends a broadcast to the manifest's NoteAppWidget receiver, as the system or the launcher does. */
fun sendToWidget(action: String, widgetId: Int = 0, extras: Bundle = Bundle()) {
    context.sendBroadcast(
        Intent(action).setComponent(ComponentName(context, NoteAppWidget::class.java))
            .putExtras(extras).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    )
    // Runs the receiver before the test reads prefs or views.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The pin callback that the app's addWidget hands to the launcher, delivered for a widget. */
fun addFromApp(note: NoteAppWidget.WidgetNote, widgetId: Int) =
    sendToWidget("ru.alterex.notes2.appWidget.NoteAppWidget.ADDED_FROM_APP", widgetId, note.toBundle())

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun View.textColor(id: Int) = findViewById<TextView>(id).currentTextColor
fun View.iconRes(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
/**
 * Reads a tint set as a PorterDuffColorFilter; any other filter fails the cast.
 */
fun View.tint(id: Int) = (findViewById<ImageView>(id).colorFilter as PorterDuffColorFilter).color

/** The list's rows, loaded from the widget's service the way the system's adapter loads them. */
fun rows(widget: View): List<View> {
    val list = widget.findViewById<ListView>(R.id.items_list)
    // The shadow below keeps the service intent instead of building Robolectric's adapter.
    val intent = Shadow.extract<RemoteListShadow>(list).serviceIntent!!
    val service = Robolectric.buildService(NoteAppWidgetListService::class.java, intent).create().get()
    val factory = service.onGetViewFactory(intent)
    factory.onCreate()
    // onDataSetChanged comes before count and getViewAt, the order the system uses.
    factory.onDataSetChanged()
    val rows = (0 until factory.count).map {
        val row = factory.getViewAt(it)
        // Marks the row as a list child, as the system does, so its fill-in click intent is
        // honoured.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        row.apply(context, list)
    }
    // The rows go into the list, as the system's adapter puts them, so that a row's tap finds it.
    list.adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows[position]
    }
    // A ListView makes its child rows only when measured and laid out, and performItemClick needs
    // them.
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 400, 400)
    return rows
}

/**
 * Robolectric's own RemoteViewsAdapter asks the factory for rows before onDataSetChanged, which
 * the system never does; this keeps the list's service intent instead, for [rows].
 */
@Implements(AbsListView::class)
open class RemoteListShadow : ShadowAbsListView() {
    var serviceIntent: Intent? = null

    @Implementation
    protected fun setRemoteViewsAdapter(intent: Intent, isAsync: Boolean) {
        serviceIntent = intent
    }
}

/**
 * Shadow.extract on a ListView returns the ListView's shadow, so this class makes that a
 * RemoteListShadow too.
 */
@Implements(ListView::class)
class RemoteListViewShadow : RemoteListShadow()
