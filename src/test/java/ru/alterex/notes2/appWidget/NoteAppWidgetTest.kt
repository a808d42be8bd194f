/*
 * Renders the widget for each kind of note and reads back its views. addFromApp delivers the pin
 * callback that binds a note to a widget, and the tests cover title and content layouts, checklist
 * rows, media counts, the deleted layout, the dark theme and the binding bookkeeping in prefs. The
 * note helper assigns the six colours as colors plus 0 to 5, and the assertions show the order:
 * background, dark background, text, dark text, icon, dark icon.
 */
package ru.alterex.notes2.appWidget

import android.appwidget.AppWidgetManager
import android.graphics.Paint
import android.os.Bundle
import android.widget.TextView
import notes.notepad.notebook.tasks.R
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NoteAppWidgetTest {
    /**
     * The value 0xFF224400 is opaque, and adding 1 to 5 changes only its lowest byte, so the six
     * colours stay distinct.
     */
    private val colors = 0xFF224400.toInt()

    @Test
    fun textNote() {
        val id = newWidget()
        addFromApp(note(title = "Shopping", text = "milk\nbread"), id)
        var view = widgets.getViewFor(id)
        assertEquals("Shopping", view.text(R.id.appwidget_title))
        // A text note shows its whole text as one row, with the newline kept.
        assertEquals(listOf("milk\nbread"), rows(view).map { it.text(R.id.text) })
        // Colour 0 keeps the layout's own text colour.
        assertEquals(context.getColor(R.color.widget_note_text_color), view.textColor(R.id.appwidget_title))

        // With an empty title, the title view is left out of the layout altogether.
        addFromApp(note(title = "", text = "milk"), id)
        view = widgets.getViewFor(id)
        assertNull(view.findViewById<TextView>(R.id.appwidget_title))
        assertEquals(listOf("milk"), rows(view).map { it.text(R.id.text) })

        // In the light theme, the background, text and icon take colors, colors + 2 and colors +
        // 4.
        addFromApp(note(title = "Shopping", colors = colors), id)
        view = widgets.getViewFor(id)
        assertEquals("Shopping", view.text(R.id.appwidget_title))
        assertEquals(R.drawable.ic_type_text, view.iconRes(R.id.type_icon))
        assertEquals(colors, view.tint(R.id.bg_color))
        assertEquals(colors + 2, view.textColor(R.id.appwidget_title))
        assertEquals(colors + 4, view.tint(R.id.type_icon))
    }

    @Test
    fun checklistNote() {
        val id = newWidget()
        // Type 4 is LIST by the mode's ordinal, and each subtask becomes one row; completed rows
        // get the checked box and a strike-through.
        addFromApp(note(type = 4, list = JSONArray().put(subtask("eggs", true)).put(subtask("tea", false))), id)
        val rows = rows(widgets.getViewFor(id))
        assertEquals(listOf("eggs", "tea"), rows.map { it.text(R.id.title) })
        assertEquals(listOf(R.drawable.check_box_check, R.drawable.check_box_un_check), rows.map { it.iconRes(R.id.check_box) })
        assertEquals(listOf(true, false), rows.map {
            it.findViewById<TextView>(R.id.title).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0
        })

        // A checklist with no items drops the list view and shows only its title and type icon.
        addFromApp(note(type = 4, title = "Empty"), id)
        val view = widgets.getViewFor(id)
        assertEquals("Empty", view.text(R.id.appwidget_title))
        assertEquals(R.drawable.ic_type_list, view.iconRes(R.id.type_icon))
        assertNull(view.findViewById(R.id.items_list))
        // A checklist stored with an empty list string shows its title alone too.
        addFromApp(note(type = 4, title = "Blank").apply { list = "" }, id)
        assertEquals("Blank", widgets.getViewFor(id).text(R.id.appwidget_title))
    }

    @Test
    fun mediaNotes() {
        val id = newWidget()
        // Types 0 and 1 show "counted/total" as a count; the note helper fixes the total at 5, so
        // counted 2 reads "2/5".
        addFromApp(note(type = 0, counted = 2), id)
        var view = widgets.getViewFor(id)
        assertEquals("Title", view.text(R.id.appwidget_title))
        assertEquals("2/5", view.text(R.id.count_text))
        assertEquals(R.drawable.ic_type_audio, view.iconRes(R.id.type_icon))

        // A drawing note with no title still keeps its count.
        addFromApp(note(type = 1, title = "", counted = 2), id)
        view = widgets.getViewFor(id)
        assertNull(view.findViewById<TextView>(R.id.appwidget_title))
        assertEquals("2/5", view.text(R.id.count_text))
        assertEquals(R.drawable.ic_type_draw, view.iconRes(R.id.type_icon))

        // An image note with the default count of 0 shows no count view.
        addFromApp(note(type = 2), id)
        view = widgets.getViewFor(id)
        assertEquals("Title", view.text(R.id.appwidget_title))
        assertNull(view.findViewById(R.id.count_text))
        assertEquals(R.drawable.ic_type_image, view.iconRes(R.id.type_icon))
    }

    @Test
    fun removedNoteShowsDeletedLayout() {
        val id = newWidget()
        // A removed note ignores its own colours and shows the deleted text and icon on the
        // default background.
        addFromApp(note(removed = true, colors = colors), id)
        val view = widgets.getViewFor(id)
        val deleted = context.getColor(R.color.widget_note_deleted_content_color)
        assertEquals(context.getString(R.string.widget_note_deleted), view.text(R.id.info))
        assertEquals(deleted, view.textColor(R.id.info))
        assertEquals(deleted, view.tint(R.id.icon))
        assertEquals(context.getColor(R.color.widget_note_default_bg_color), view.tint(R.id.bg_color))
    }

    @Test
    @Config(qualifiers = "night")
    fun darkThemeUsesDarkColours() {
        val id = newWidget()
        addFromApp(note(text = "milk", colors = colors), id)
        val view = widgets.getViewFor(id)
        assertEquals(colors + 1, view.tint(R.id.bg_color))
        assertEquals(colors + 3, view.textColor(R.id.appwidget_title))
        assertEquals(listOf(colors + 3), rows(view).map { it.textColor(R.id.text) })
    }

    @Test
    fun addedFromAppStoresNoteForWidget() {
        val id = newWidget()
        val pinned = note(title = "Pinned")
        addFromApp(pinned, id)
        // The pin callback stores the whole note for the widget and adds the widget id to the
        // uid's list.
        assertEquals(pinned, prefs.getNote(id))
        assertArrayEquals(intArrayOf(id), prefs.getWidgetIds("n1"))
        assertEquals("Pinned", widgets.getViewFor(id).text(R.id.appwidget_title))
    }

    @Test
    fun newWidgetClaimsOnlyRecentUnboundNote() {
        // saveNote leaves the note unbound, and a widget created right after it takes that note
        // over and clears the unbound slot.
        prefs.saveNote(note(title = "Fresh"))
        val id = newWidget()
        assertEquals("Fresh", widgets.getViewFor(id).text(R.id.appwidget_title))
        assertEquals(note(title = "Fresh"), prefs.getNote(id))
        assertNull(prefs.getUnboundNote())

        prefs.saveNote(note(title = "Stale", uid = "n2"))
        // Backdating the note's tmpDate by 11 seconds makes it too old to claim, so the new widget
        // stays empty and the note stays unbound.
        storage.edit().putLong("note_n2_tmpDate", System.currentTimeMillis() - 11_000).commit()
        val other = newWidget()
        assertNull(prefs.getNote(other))
        assertEquals("", widgets.getViewFor(other).text(R.id.appwidget_title))
        assertEquals(note(title = "Stale", uid = "n2"), prefs.getUnboundNote())
    }

    @Test
    fun removingWidgets() {
        // Two widgets are bound to the same note n1 here.
        val (first, second) = widgets.createWidgets(NoteAppWidget::class.java, R.layout.title_without_content, 2)
        addFromApp(note(), first)
        addFromApp(note(), second)

        // Deleting one widget drops its stored note and removes its id from n1's list, leaving the
        // other binding intact.
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DELETED, first)
        assertNull(prefs.getNote(first))
        assertEquals(note(), prefs.getNote(second))
        assertArrayEquals(intArrayOf(second), prefs.getWidgetIds("n1"))

        // putNote changes n1's stored fields without binding anything, and an options change
        // re-renders the widget from them.
        prefs.putNote(note(title = "Renamed"))
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, second, Bundle().apply {
            putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle())
        })
        assertEquals("Renamed", widgets.getViewFor(second).text(R.id.appwidget_title))

        // An unbound note is staged so that the disable broadcast has something to clear.
        prefs.saveNote(note(uid = "n2"))
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DELETED, second)
        // Deleting the last widget of n1 also clears n1's stored fields.
        assertArrayEquals(intArrayOf(), prefs.getWidgetIds("n1"))
        assertNull(storage.getString("note_n1_title", null))
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertNull(prefs.getUnboundNote())
        assertNull(prefs.getLastNoteDate())
    }
}
