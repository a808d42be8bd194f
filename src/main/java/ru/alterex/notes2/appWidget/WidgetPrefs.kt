/*
 * Keeps home-screen widget note data in one private SharedPreferences file, keyed per note uid as
 * "note_<uid>_<field>" and per widget id as "widget_<id>_<field>". A widget id maps to a note uid,
 * and each note keeps a set of the widget ids bound to it. When that set becomes empty, the note's
 * fields are removed. Widget id -1 serves as the slot for a note not yet bound to any widget. Its
 * save time is stored as "tmpDate". Every write opens its own editor and ends in apply.
 */
package ru.alterex.notes2.appWidget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import ru.alterex.notes2.appWidget.NoteAppWidget.WidgetNote
import ru.alterex.notes2.appWidget.NoteAppWidget.Subtask
import java.util.Date

class WidgetPrefs(private val context: Context) {

    /**
     * Key builders: noteKey("title", "abc") gives "note_abc_title" and widgetKey("noteUid", 5)
     * gives "widget_5_noteUid", so note and widget keys cannot collide.
     */
    companion object Keys {
        private fun noteKey(key: String, noteUid: String) = "note_${noteUid}_$key"
        private fun widgetKey(key: String, widgetId: Int) = "widget_${widgetId}_$key"
    }

    // === Внутренние методы ===
    private fun getPrefs() = context.getSharedPreferences(
        "ru.alterex.notes2.appWidget.NoteAppWidgetPersistence",
        Context.MODE_PRIVATE
    )

    private fun remove(key: String) {
        edit { it.remove(key) }
    }

    private fun putBoolean(key: String, value: Boolean) {
        edit { it.putBoolean(key, value) }
    }

    /**
     * The contains check makes a missing key return the default (null here) instead of false,
     * which lets loadNote tell an absent note from one stored with removed = false.
     */
    private fun getBoolean(key: String, default: Boolean? = null): Boolean? {
        val prefs = getPrefs()
        return if (prefs.contains(key)) prefs.getBoolean(key, false) else default
    }

    private fun putInt(key: String, value: Int) {
        edit { it.putInt(key, value) }
    }

    /**
     * A missing key yields the default 0, so absent colour or count fields load as 0 rather than
     * failing the load.
     */
    private fun getInt(key: String, default: Int = 0): Int {
        val prefs = getPrefs()
        return if (prefs.contains(key)) prefs.getInt(key, 0) else default
    }

    /**
     * The ints are stored as a string set because SharedPreferences has no int-set type; {3, 7} is
     * stored as {"3", "7"}.
     */
    private fun putIntSet(key: String, set: Set<Int>) {
        val stringSet = set.map { it.toString() }.toSet()
        edit { it.putStringSet(key, stringSet) }
    }

    /**
     * Returns the default (null) when the key is absent; a non-numeric entry would make toInt
     * throw NumberFormatException.
     */
    private fun getIntSet(key: String, default: Set<Int>? = null): Set<Int>? {
        val prefs = getPrefs()
        val stringSet = prefs.getStringSet(key, null)
        return stringSet?.map { it.toInt() }?.toSet() ?: default
    }

    private fun putLong(key: String, value: Long) {
        edit { it.putLong(key, value) }
    }

    private fun getLong(key: String, default: Long = 0): Long {
        val prefs = getPrefs()
        return if (prefs.contains(key)) prefs.getLong(key, 0) else default
    }

    private fun putString(key: String, value: String) {
        edit { it.putString(key, value) }
    }

    private fun getString(key: String, default: String? = null): String? {
        val prefs = getPrefs()
        return prefs.getString(key, default)
    }

    /**
     * Each call applies separately, so putNote results in one apply per field rather than a single
     * batched edit.
     */
    private fun edit(block: (SharedPreferences.Editor) -> Unit) {
        val editor = getPrefs().edit()
        block(editor)
        editor.apply()
    }

    // === Методы для работы с заметками ===
    fun putNoteForWidget(note: WidgetNote, widgetId: Int) {
        putWidgetString("noteUid", widgetId, note.uid)
        addWidgetId(note.uid, widgetId)
        putNote(note)
    }

    /**
     * Writes only the content fields; the widgetIds set and tmpDate are handled by addWidgetId and
     * putNoteDate.
     */
    fun putNote(note: WidgetNote) {
        putNoteInt("type", note.uid, note.type)
        putNoteString("title", note.uid, note.title)
        putNoteString("text", note.uid, note.text)
        putNoteInt("backgroundColor", note.uid, note.backgroundColor)
        putNoteInt("backgroundColorDark", note.uid, note.backgroundColorDark)
        putNoteInt("textColor", note.uid, note.textColor)
        putNoteInt("textColorDark", note.uid, note.textColorDark)
        putNoteInt("iconColor", note.uid, note.iconColor)
        putNoteInt("iconColorDark", note.uid, note.iconColorDark)
        putNoteInt("countResources", note.uid, note.countResources)
        putNoteInt("countTotalResources", note.uid, note.countTotalResources)
        putNoteBoolean("removed", note.uid, note.removed)
        putNoteString("list", note.uid, note.list)
    }

    private fun putNoteString(key: String, noteUid: String, value: String) {
        putString(noteKey(key, noteUid), value)
    }

    private fun putNoteBoolean(key: String, noteUid: String, value: Boolean) {
        putBoolean(noteKey(key, noteUid), value)
    }

    /**
     * Returns null either when the widget has no bound uid or when loadNote finds required fields
     * missing.
     */
    fun getNote(widgetId: Int): WidgetNote? {
        val noteUid = getWidgetString("noteUid", widgetId) ?: return null
        return loadNote(noteUid)
    }

    /**
     * title, text, removed and list are required, and any one missing returns null; the int fields
     * fall back to 0 through getInt.
     */
    private fun loadNote(noteUid: String): WidgetNote? {
        // Загрузка данных из SharedPreferences
        val title = getNoteString("title", noteUid) ?: return null
        val text = getNoteString("text", noteUid) ?: return null
        val type = getNoteInt("type", noteUid)
        val backgroundColor = getNoteInt("backgroundColor", noteUid)
        val backgroundColorDark = getNoteInt("backgroundColorDark", noteUid)
        val textColor = getNoteInt("textColor", noteUid)
        val textColorDark = getNoteInt("textColorDark", noteUid)
        val iconColor = getNoteInt("iconColor", noteUid)
        val iconColorDark = getNoteInt("iconColorDark", noteUid)
        val countResources = getNoteInt("countResources", noteUid)
        val countTotalResources = getNoteInt("countTotalResources", noteUid)
        val removed = getNoteBoolean("removed", noteUid) ?: return null
        val list = getNoteString("list", noteUid) ?: return null

        return WidgetNote(
            noteUid,
            type,
            title,
            text,
            backgroundColor,
            backgroundColorDark,
            textColor,
            textColorDark,
            iconColor,
            iconColorDark,
            countResources,
            countTotalResources,
            removed,
            list
        )
    }

    private fun putNoteInt(key: String, noteUid: String, value: Int) {
        putInt(noteKey(key, noteUid), value)
    }

    private fun getNoteString(key: String, noteUid: String): String? {
        return getString(noteKey(key, noteUid))
    }

    private fun getNoteInt(key: String, noteUid: String): Int {
        return getInt(noteKey(key, noteUid))
    }

    private fun getNoteBoolean(key: String, noteUid: String): Boolean? {
        return getBoolean(noteKey(key, noteUid))
    }

    // === Методы для работы с временными заметками ===
    fun saveNote(note: WidgetNote) {
        putNoteForWidget(note, -1)
        putNoteDate(Date(), note.uid)
    }

    private fun putWidgetString(key: String, widgetId: Int, value: String) {
        putString(widgetKey(key, widgetId), value)
    }

    private fun getWidgetString(key: String, widgetId: Int): String? {
        return getString(widgetKey(key, widgetId))
    }

    // Получение списка элементов заметки
    fun getNoteItems(widgetId: Int): ArrayList<Subtask> {
        val noteUid = getWidgetString("noteUid", widgetId)
        // With no bound note or no list, the list is empty.
        val list = getNoteString("list", noteUid ?: "") ?: ""
        val array = if (list.isEmpty()) JSONArray() else JSONArray(list)

        return ArrayList<Subtask>().apply {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                add(Subtask(obj))
            }
        }
    }

    // Сохранение даты заметки
    private fun putNoteDate(date: Date, noteUid: String) {
        // This is stored as epoch milliseconds from Date.time.
        putNoteLong("tmpDate", noteUid, date.time)
    }

    private fun putNoteLong(key: String, noteUid: String, value: Long) {
        putLong(noteKey(key, noteUid), value)
    }

    private fun getNoteLong(key: String, noteUid: String): Long {
        return getLong(noteKey(key, noteUid))
    }

    // Получение заметки, не привязанной к виджету
    fun getUnboundNote(): WidgetNote? {
        return getNote(-1)
    }

    // Получение даты заметки, не привязанной к виджету
    fun getLastNoteDate(): Date? {
        // The date is read through the uid bound to the -1 slot, so it is null once
        // clearUnassigned has removed that binding.
        val noteUid = getWidgetString("noteUid", -1)
        if (noteUid != null) {
            return getNoteDate(noteUid)
        }
        return null
    }

    // Очистка всех данных
    fun clearAll() {
        // This wipes every key in this preferences file, including all widget bindings and notes.
        edit { it.clear() }
    }

    private fun getNoteDate(noteUid: String): Date? {
        // getNoteLong returns 0 for a missing key, so the time > 0 check turns an absent date into
        // null; a stored 0 is also returned as null.
        val time = getNoteLong("tmpDate", noteUid)
        if (time > 0) {
            return Date(time)
        }
        return null
    }

    // === Методы для работы с маппингом виджетов ===
    fun getWidgetIds(noteUid: String): IntArray {
        // Returns an empty array when the note has no stored id set.
        val widgetIds = getIntSet(noteKey("widgetIds", noteUid))
        widgetIds?.let {
            return it.toIntArray()
        }
        return intArrayOf()
    }

    /**
     * The uid is read before its key is removed so the note's id set can still be updated. If the
     * widget had no binding, only the key removal runs.
     */
    fun unbindWidget(widgetId: Int) {
        val noteUid = getWidgetString("noteUid", widgetId)
        removeWidgetKey("noteUid", widgetId)
        noteUid?.let { removeWidgetId(it, widgetId) }
    }

    /**
     * Unbinding -1 drops the temporary note's binding. Its fields are cleared only if no real
     * widget still lists that uid.
     */
    fun clearUnassigned() {
        unbindWidget(-1)
    }

    private fun removeWidgetKey(key: String, widgetId: Int) {
        remove(widgetKey(key, widgetId))
    }

    /**
     * For example, removing 3 from {3, 7} leaves {7} and the fields stay. Removing 7 from {7}
     * leaves an empty set, and the note's keys are cleared.
     */
    private fun removeWidgetId(noteUid: String, widgetId: Int) {
        val widgetIds = editWidgetIds(noteUid) { it.remove(widgetId) }
        if (widgetIds.isEmpty()) {
            clearNoteFields(noteUid)
        }
    }

    /**
     * This removes the widgetIds key as well, which undoes the empty set that editWidgetIds just
     * wrote.
     */
    private fun clearNoteFields(noteUid: String) {
        removeNoteKey("widgetIds", noteUid)
        removeNoteKey("type", noteUid)
        removeNoteKey("title", noteUid)
        removeNoteKey("text", noteUid)
        removeNoteKey("backgroundColor", noteUid)
        removeNoteKey("backgroundColorDark", noteUid)
        removeNoteKey("textColor", noteUid)
        removeNoteKey("textColorDark", noteUid)
        removeNoteKey("iconColor", noteUid)
        removeNoteKey("iconColorDark", noteUid)
        removeNoteKey("countResources", noteUid)
        removeNoteKey("countTotalResources", noteUid)
        removeNoteKey("removed", noteUid)
        removeNoteKey("list", noteUid)
    }

    /**
     * Set semantics mean binding the same widget id twice stores it once.
     */
    private fun addWidgetId(noteUid: String, widgetId: Int) {
        editWidgetIds(noteUid) { it.add(widgetId) }
    }

    /**
     * This is a read-modify-write of the note's id set. A missing set starts empty. The block's
     * changes are written back, and the changed set is returned for callers to inspect.
     */
    private fun editWidgetIds(noteUid: String, block: (MutableSet<Int>) -> Unit): MutableSet<Int> {
        val widgetIdsKey = noteKey("widgetIds", noteUid)
        val widgetIds = getIntSet(widgetIdsKey)?.toMutableSet() ?: mutableSetOf()
        block(widgetIds)
        putIntSet(widgetIdsKey, widgetIds)
        return widgetIds
    }

    private fun removeNoteKey(key: String, noteUid: String) {
        remove(noteKey(key, noteUid))
    }
}
