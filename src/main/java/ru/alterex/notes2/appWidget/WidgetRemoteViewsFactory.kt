/*
 * Supplies the rows of one widget's collection view: one row per subtask in list mode, or a single
 * row with the note text. The widget id from the binding intent keys every WidgetPrefs read.
 * onDataSetChanged loads the note and, in list mode, its subtasks; getCount and getViewAt then
 * read those fields, so it must run before they touch the lateinit note.
 */
package ru.alterex.notes2.appWidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import notetype.NoteDisplayMode
import notes.notepad.notebook.tasks.R

/**
 * Класс, управляющий данными виджета на ListView.
 */
class WidgetRemoteViewsFactory(private val context: Context, intent: Intent)
    : RemoteViewsService.RemoteViewsFactory {

    private val appWidgetId: Int
    private val darkTheme: Boolean
    private val repository: WidgetPrefs
    private lateinit var note: NoteAppWidget.WidgetNote
    private lateinit var items: ArrayList<NoteAppWidget.Subtask>

    /**
     * The widget id and dark-theme flag come from the intent that bound this factory; without the
     * id, the note lookups below use INVALID_APPWIDGET_ID.
     */
    init {
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)
        darkTheme = intent.getBooleanExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, false)

        repository = WidgetPrefs(context)
    }

    /**
     * note.type is used as an ordinal, so type 0 picks the first declared NoteDisplayMode and a
     * value outside the enum throws.
     */
    private val displayMode: NoteDisplayMode
        get() = NoteDisplayMode.values()[note.type]

    override fun onCreate() {
        items = ArrayList()
    }

    override fun onDataSetChanged() {
        note = repository.getNote(appWidgetId)!!

        // In text mode items is left as it was, possibly holding subtasks from an earlier list
        // load, but getCount ignores it then.
        if (displayMode == NoteDisplayMode.LIST) {
            items.clear()
            val storedItems = repository.getNoteItems(appWidgetId)
            if (storedItems.isNotEmpty()) {
                items.addAll(storedItems)
            }
        }
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getViewTypeCount(): Int {
        //В случае нескольких типов view, этот метод должен возвращать максимальное число типов
        return 1
    }

    override fun getCount(): Int {
        // Text mode always shows exactly one row, even when the note text is empty.
        return if (displayMode == NoteDisplayMode.LIST) items.size else 1
    }

    /**
     * Positions double as ids, so hasStableIds does not promise they are stable across refreshes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewAt(position: Int): RemoteViews {
        val rView: RemoteViews
        if (displayMode == NoteDisplayMode.LIST) {
            rView = RemoteViews(context.packageName, R.layout.list_item)

            val item = items[position]

            // An empty title leaves the layout's default text in place.
            if (item.title.isNotEmpty()) {
                rView.setTextViewText(R.id.title, item.title)
            }

            rView.setImageViewResource(R.id.check_box, if (item.completed)
                R.drawable.check_box_check
            else
                R.drawable.check_box_un_check)

            // Completed items get strike-through plus anti-aliasing; 0 clears every paint flag,
            // anti-aliasing included.
            rView.setInt(R.id.title, "setPaintFlags",
                    if (item.completed) Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG else 0)


            val textColor = note.getTextColorForTheme(darkTheme)
            // A returned color of 0 skips recoloring and keeps the layout's own colors.
            if (textColor != 0) {
                rView.setTextColor(R.id.title, textColor)
                rView.setInt(R.id.check_box, "setColorFilter", textColor)
            }
        } else {
            rView = RemoteViews(context.packageName, R.layout.text_item)
            rView.setTextViewText(R.id.text, note.text)

            val textColor = note.getTextColorForTheme(darkTheme)
            if (textColor != 0) {
                rView.setTextColor(R.id.text, textColor)
            }
        }

        // The system merges this fill-in intent, carrying the note uid, into the click template
        // set on the collection.
        val extras = Intent()
        extras.putExtra("uid", note.uid)
        rView.setOnClickFillInIntent(R.id.list_item, extras)

        return rView
    }

    override fun onDestroy() {
        items.clear()
    }


}
