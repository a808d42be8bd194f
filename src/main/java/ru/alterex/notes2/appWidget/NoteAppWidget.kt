/*
 * Renders home-screen widgets that each show one note, and keeps the note bound to each widget id
 * in WidgetPrefs. A note reaches a widget in one of three ways: as a Bundle broadcast from the app
 * (onReceive), from the configure screen, or as a recently saved unbound note picked up on the
 * widget's first update. updateWidget then picks a layout from the note's display mode and from
 * whether it has a title, text, list items or resource counts. The companion's darkTheme flag is
 * set at the start of every updateWidget and read by the color helpers, which run only from that
 * call. Text and list notes fill their rows through NoteAppWidgetListService, and taps on the
 * widget root or on a row open MainActivity on the note's uid.
 */
package ru.alterex.notes2.appWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.MethodCall

import java.util.ArrayList
import java.util.Date

import notes.notepad.notebook.tasks.R

import org.json.JSONArray
import org.json.JSONObject

import notetype.NoteDisplayMode
import notetype.NoteTypeIcons

import ru.alterex.notes2.MainActivity

/**
 * Implementation of App Widget functionality.
 */
class NoteAppWidget : AppWidgetProvider() {
    /**
     * One subtask read from a JSON object; getString, getBoolean and getInt throw JSONException
     * when a key is absent or of the wrong type, so construction fails on incomplete input.
     */
    data class Subtask(private val args: JSONObject) {
        private val uid: String = args.getString("uid") ?: ""
        val completed: Boolean = args.getBoolean("completed")
        val title: String = args.getString("title") ?: ""
        private val position: Int = args.getInt("position")
        private val removed: Boolean = args.getBoolean("removed")
        private val taskId: String = args.getString("taskId") ?: ""
    }

    /**
     * Flattened note as the widget shows and stores it. type is an index into
     * NoteDisplayMode.values(), and each color is a light/dark pair chosen by the getXForTheme
     * methods. countResources and countTotalResources feed the "n/m" media counter, and list holds
     * a JSON array as text. toBundle and fromBundle use the same fourteen keys, so a note survives
     * a round trip through a Bundle.
     */
    class WidgetNote(
        val uid: String, val type: Int, val title: String,
        val text: String,
        val backgroundColor: Int,
        val backgroundColorDark: Int,
        val textColor: Int,
        val textColorDark: Int,
        val iconColor: Int,
        val iconColorDark: Int,
        val countResources: Int,
        val countTotalResources: Int,
        var removed: Boolean,
        var list: String,
    ) {
        companion object {
            /**
             * Rebuilds a note from toBundle's keys. Returns null when uid, title, text or list is
             * missing; the int fields fall back to the Bundle default of 0 and removed to false,
             * so a Bundle without colors still yields a note whose colors are all 0.
             */
            fun fromBundle(args: Bundle): WidgetNote? {
                val uid = args.getString("uid") ?: return null
                val type = args.getInt("type")
                val title = args.getString("title") ?: return null
                val text = args.getString("text") ?: return null
                val backgroundColor = args.getInt("backgroundColor")
                val backgroundColorDark = args.getInt("backgroundColorDark")
                val textColor = args.getInt("textColor")
                val textColorDark = args.getInt("textColorDark")
                val iconColor = args.getInt("iconColor")
                val iconColorDark = args.getInt("iconColorDark")
                val countResources = args.getInt("countResources")
                val countTotalResources = args.getInt("countTotalResources")
                val removed = args.getBoolean("removed")
                val list = args.getString("list") ?: return null

                return WidgetNote(
                    uid, type, title, text, backgroundColor, backgroundColorDark,
                    textColor, textColorDark, iconColor, iconColorDark,
                    countResources, countTotalResources, removed, list,
                )
            }

            /**
             * Reads the note from a Flutter method call. uid, title and text are required (null
             * result otherwise), while type, colors and counts default to 0. A missing removed
             * argument throws from the !! instead of returning null.
             */
            fun fromMethodCall(call: MethodCall): WidgetNote? {
                val uid = call.argument<String>("uid") ?: return null
                val type = call.argument<Int>("type") ?: 0
                val title = call.argument<String>("title") ?: return null
                val text = call.argument<String>("text") ?: return null
                // Colors are expected as Long; toInt keeps the low 32 bits, so 4294901760
                // (0xFFFF0000) becomes -65536, the signed Int form Android color APIs take.
                val backgroundColor = call.argument<Long>("backgroundColor")?.toInt() ?: 0
                val backgroundColorDark = call.argument<Long>("backgroundColorDark")?.toInt() ?: 0
                val textColor = call.argument<Long>("textColor")?.toInt() ?: 0
                val textColorDark = call.argument<Long>("textColorDark")?.toInt() ?: 0
                val iconColor = call.argument<Long>("iconColor")?.toInt() ?: 0
                val iconColorDark = call.argument<Long>("iconColorDark")?.toInt() ?: 0
                val countResources = call.argument<Int>("countResources") ?: 0
                val countTotalResources = call.argument<Int>("countTotalResources") ?: 0
                val removed = call.argument<Boolean>("removed")!!
                // The list argument is serialized to JSON text so the note can be kept as a Bundle
                // string like the other text fields.
                val list = JSONArray(call.argument<ArrayList<*>>("list")).toString()

                return WidgetNote(
                    uid, type, title, text, backgroundColor, backgroundColorDark,
                    textColor, textColorDark, iconColor, iconColorDark,
                    countResources, countTotalResources, removed, list,
                )
            }
        }

        /**
         * Returns the dark variant when isDarkTheme is true, else the light one; the icon and text
         * getters below follow the same rule.
         */
        fun getBackgroundColorForTheme(isDarkTheme: Boolean): Int {
            return if (isDarkTheme) backgroundColorDark else backgroundColor
        }

        fun getIconColorForTheme(isDarkTheme: Boolean): Int {
            return if (isDarkTheme) iconColorDark else iconColor
        }

        fun getTextColorForTheme(isDarkTheme: Boolean): Int {
            return if (isDarkTheme) textColorDark else textColor
        }

        fun toBundle(): Bundle {
            val bundle = Bundle()
            bundle.putString("uid", uid)
            bundle.putInt("type", type)
            bundle.putString("title", title)
            bundle.putString("text", text)
            bundle.putInt("backgroundColor", backgroundColor)
            bundle.putInt("backgroundColorDark", backgroundColorDark)
            bundle.putInt("textColor", textColor)
            bundle.putInt("textColorDark", textColorDark)
            bundle.putInt("iconColor", iconColor)
            bundle.putInt("iconColorDark", iconColorDark)
            bundle.putInt("countResources", countResources)
            bundle.putInt("countTotalResources", countTotalResources)
            bundle.putBoolean("removed", removed)
            bundle.putString("list", list)

            return bundle
        }

        /**
         * Compares all fourteen properties, including the mutable removed and list, so reassigning
         * either one changes equality and the hash.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WidgetNote) return false

            if (uid != other.uid) return false
            if (type != other.type) return false
            if (title != other.title) return false
            if (text != other.text) return false
            if (backgroundColor != other.backgroundColor) return false
            if (backgroundColorDark != other.backgroundColorDark) return false
            if (textColor != other.textColor) return false
            if (textColorDark != other.textColorDark) return false
            if (iconColor != other.iconColor) return false
            if (iconColorDark != other.iconColorDark) return false
            if (countResources != other.countResources) return false
            if (countTotalResources != other.countTotalResources) return false
            if (removed != other.removed) return false
            if (list != other.list) return false

            return true
        }

        /**
         * 31-multiplier fold over the same fields as equals, with removed counted as 1 or 0, so
         * equal notes always hash alike.
         */
        override fun hashCode(): Int {
            var result = uid.hashCode()
            result = 31 * result + type
            result = 31 * result + title.hashCode()
            result = 31 * result + text.hashCode()
            result = 31 * result + backgroundColor
            result = 31 * result + backgroundColorDark
            result = 31 * result + textColor
            result = 31 * result + textColorDark
            result = 31 * result + iconColor
            result = 31 * result + iconColorDark
            result = 31 * result + countResources
            result = 31 * result + countTotalResources
            result = 31 * result + (if (removed) 1 else 0)
            result = 31 * result + list.hashCode()
            return result
        }

        override fun toString(): String {
            return "WidgetNote(uid=$uid, type=$type, title=$title, text=$text, backgroundColor=$backgroundColor" +
                    ", backgroundColorDark=$backgroundColorDark, textColor=$textColor, textColorDark=$textColorDark" +
                    ", iconColor=$iconColor, iconColorDark=$iconColorDark, countResources=$countResources" +
                    ", countTotalResources=$countTotalResources, removed=$removed, list=$list)"
        }
    }

    /**
     * iconMapper maps display modes to icon drawables. darkTheme is process-wide state: it is
     * overwritten by each updateWidget call and read by the color helpers and attachListAdapter.
     */
    companion object {
        private val iconMapper = NoteTypeIcons()
        private var darkTheme = false

        /**
         * Only UI_MODE_NIGHT_YES counts as dark; NO, UNDEFINED and any other masked value give the
         * light colors.
         */
        private fun isDarkMode(context: Context): Boolean {
            val currentNightMode = context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK

            return when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> false
                Configuration.UI_MODE_NIGHT_YES -> true
                Configuration.UI_MODE_NIGHT_UNDEFINED -> false
                else -> false
            }
        }

        private fun applyBackgroundColor(
            views: RemoteViews,
            note: WidgetNote,
            context: Context
        ) {
            // A stored background of -1 is replaced by the default widget background resource; any
            // other value, 0 included, is applied as the color filter on bg_color.
            val bgColor = note.getBackgroundColorForTheme(darkTheme)

            views.setInt(
                R.id.bg_color,
                "setColorFilter",
                if (bgColor == -1) ContextCompat.getColor(context, R.color.widget_note_default_bg_color)
                else bgColor
            )
        }

        /**
         * Sets the counter text; a text color of 0 for the current theme leaves the layout's own
         * color.
         */
        private fun applyCountText(views: RemoteViews, text: String, note: WidgetNote) {
            views.setTextViewText(R.id.count_text, text)
            val textColor = note.getTextColorForTheme(darkTheme)
            if (textColor != 0) {
                views.setTextColor(R.id.count_text, textColor)
            }
        }

        /**
         * Same rule as applyCountText: a theme text color of 0 keeps the layout's title color.
         */
        private fun applyTitle(views: RemoteViews, title: String, note: WidgetNote) {
            views.setTextViewText(R.id.appwidget_title, title)
            val textColor = note.getTextColorForTheme(darkTheme)
            if (textColor != 0) {
                views.setTextColor(R.id.appwidget_title, textColor)
            }
        }

        /**
         * A null iconColor keeps the drawable's own tint; every caller in this class passes a
         * color.
         */
        private fun applyTypeIcon(views: RemoteViews, mode: NoteDisplayMode, iconColor: Int?) {
            views.setImageViewResource(R.id.type_icon, iconMapper.getIconRes(mode))
            if (iconColor != null) {
                views.setInt(R.id.type_icon, "setColorFilter", iconColor)
            }
        }

        /**
         * Layout with only the title and type icon. The text, list and media builders start from
         * it and keep it when the note has nothing else to show. A theme icon color of 0 is
         * replaced by the disabled-icon color resource.
         */
        private fun buildTitleViews(
            context: Context,
            note: WidgetNote,
            mode: NoteDisplayMode
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.title_without_content)

            applyTitle(views, note.title, note)
            applyTypeIcon(
                views, mode,
                if (note.getIconColorForTheme(darkTheme) == 0) {
                    ContextCompat.getColor(context, R.color.widget_note_type_icon_disable_color)
                } else note.getIconColorForTheme(darkTheme)
            )

            return views
        }

        /**
         * Builds the tap action that starts MainActivity with action OPEN_NOTE and the note's uid;
         * FLAG_IMMUTABLE exists only from API 23, hence the version check.
         */
        private fun buildOpenNoteIntent(
            context: Context,
            uid: String, appWidgetId: Int
        ): PendingIntent {
            val openNoteIntent = Intent(context, MainActivity::class.java)
            openNoteIntent.action = "OPEN_NOTE"
            openNoteIntent.putExtra("uid", uid)

            // appWidgetId is the request code, so each widget keeps its own PendingIntent and its
            // uid extra is not overwritten by another widget's; FLAG_UPDATE_CURRENT puts the
            // current uid in it when the widget is bound to another note.
            return PendingIntent.getActivity(
                context,
                appWidgetId,
                openNoteIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Binds items_list to NoteAppWidgetListService and passes the widget id and the current
         * darkTheme flag in the intent extras, with the flag under EXTRA_APPWIDGET_OPTIONS.
         */
        private fun attachListAdapter(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int
        ) {
            val svcIntent = Intent(context, NoteAppWidgetListService::class.java)
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, darkTheme)

            // Intent.filterEquals ignores extras, so without this data URI the service intents of
            // two widgets would match and share one list factory. Encoding the whole intent,
            // extras included, into the URI keeps them distinct.
            svcIntent.data = Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME))

            views.setRemoteAdapter(
                R.id.items_list,
                svcIntent
            )
        }

        /**
         * Chooses the layout from title and text. Title "Shop" with text "milk" gives
         * list_with_title; an empty title with text "milk" gives list_without_title. Empty text
         * keeps the title-only layout, even when the title is empty too. This method never puts
         * note.text on a view; the rows come through the list adapter.
         */
        private fun buildTextViews(
            context: Context,
            note: WidgetNote,
            appWidgetId: Int
        ): RemoteViews {
            var views = buildTitleViews(context, note, NoteDisplayMode.TEXT)

            if (note.title.isNotEmpty() && note.text.isNotEmpty()) {
                views = RemoteViews(context.packageName, R.layout.list_with_title)
                attachListAdapter(context, views, appWidgetId)

                // The title-only views built above are discarded, so the title is set again on the
                // new layout.
                applyTitle(views, note.title, note)
            } else if (note.title.isEmpty() && note.text.isNotEmpty()) {
                views = RemoteViews(context.packageName, R.layout.list_without_title)
                attachListAdapter(context, views, appWidgetId)
            }

            return views
        }

        /**
         * Same decision as buildTextViews, except that body content means at least one item stored
         * in WidgetPrefs for this widget id, not non-empty note.text.
         */
        private fun buildListViews(
            context: Context,
            note: WidgetNote,
            appWidgetId: Int
        ): RemoteViews {
            var views = buildTitleViews(context, note, NoteDisplayMode.LIST)

            val prefs = WidgetPrefs(context)
            val items = prefs.getNoteItems(appWidgetId)

            if (note.title.isNotEmpty() && items.isNotEmpty()) {
                views = RemoteViews(context.packageName, R.layout.list_with_title)
                attachListAdapter(context, views, appWidgetId)

                applyTitle(views, note.title, note)
            } else if (note.title.isEmpty() && items.isNotEmpty()) {
                views = RemoteViews(context.packageName, R.layout.list_without_title)
                attachListAdapter(context, views, appWidgetId)
            }

            return views
        }

        /**
         * Audio, drawing and image notes show a "countResources/countTotalResources" counter. With
         * 2 and 5 the text is "2/5", placed in count_with_title when the title is non-empty and in
         * count_without_title otherwise. When countResources is 0, the title-only layout stays,
         * whatever the total.
         */
        private fun buildMediaViews(
            context: Context,
            note: WidgetNote,
            mode: NoteDisplayMode
        ): RemoteViews {
            var views = buildTitleViews(context, note, mode)

            val count = "${note.countResources}/${note.countTotalResources}"
            val iconColor = if (note.iconColor == 0) {
                ContextCompat.getColor(context, R.color.widget_note_type_icon_color)
            } else note.getIconColorForTheme(darkTheme)

            if (note.title.isNotEmpty() && note.countResources != 0) {
                views = RemoteViews(context.packageName, R.layout.count_with_title)
                applyTitle(views, note.title, note)
                applyCountText(views, count, note)
                applyTypeIcon(views, mode, iconColor)
            } else if (note.title.isEmpty() && note.countResources != 0) {
                views = RemoteViews(context.packageName, R.layout.count_without_title)
                applyCountText(views, count, note)
                applyTypeIcon(views, mode, iconColor)
            }

            return views
        }

        /**
         * Deleted notes get fixed resource colors for background, icon and info text, independent
         * of the note's colors and of the theme.
         */
        private fun buildDeletedViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.task_deleted)

            views.setInt(
                R.id.bg_color,
                "setColorFilter",
                ContextCompat.getColor(context, R.color.widget_note_default_bg_color)
            )

            val deletedContentColor = ContextCompat.getColor(context, R.color.widget_note_deleted_content_color)
            views.setInt(
                R.id.icon,
                "setColorFilter",
                deletedContentColor
            )

            views.setTextColor(R.id.info, deletedContentColor)

            return views
        }

        /**
         * Rebuilds and pushes one widget; darkTheme is set first because every builder below reads
         * it. With no note bound, it adopts the unbound note saved by the app and binds it to this
         * id; if there is none, it returns and leaves the widget as it is.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            darkTheme = isDarkMode(context)

            val prefs = WidgetPrefs(context)
            val note = prefs.getNote(appWidgetId) ?: run {
                // A note without a widget, saved at most 10 seconds ago, is bound to this widget
                val last = prefs.getLastNoteDate() ?: return
                val now = Date()

                // 1000 * 10 is 10,000 ms, so a note saved 12,000 ms ago is too old and the widget
                // stays unbound.
                if (now.time - last.time > 1000 * 10) return

                val lastNote = prefs.getUnboundNote() ?: return
                prefs.clearUnassigned()
                prefs.putNoteForWidget(lastNote, appWidgetId)
                lastNote
            }
            // type is used as an ordinal; any value from 0 up to the number of modes is accepted,
            // and anything else throws ArrayIndexOutOfBoundsException.
            val mode = NoteDisplayMode.values()[note.type]

            // A removed note takes the deleted layout whatever its mode.
            val views = if (!note.removed) {
                when (mode) {
                    NoteDisplayMode.AUDIO -> buildMediaViews(context, note, NoteDisplayMode.AUDIO)
                    NoteDisplayMode.DRAW -> buildMediaViews(context, note, NoteDisplayMode.DRAW)
                    NoteDisplayMode.IMAGE -> buildMediaViews(context, note, NoteDisplayMode.IMAGE)

                    NoteDisplayMode.TEXT -> buildTextViews(context, note, appWidgetId)
                    NoteDisplayMode.LIST -> buildListViews(context, note, appWidgetId)
                }
            } else buildDeletedViews(context)

            // The deleted layout already sets its own background, so the note's colors are applied
            // only to live notes.
            if (!note.removed) {
                applyBackgroundColor(views, note, context)
            }

            views.setOnClickPendingIntent(R.id.widget_root, buildOpenNoteIntent(context, note.uid, appWidgetId))
            // List rows use the same open-note intent as a template, so tapping a row opens the
            // note just like tapping the widget.
            views.setPendingIntentTemplate(R.id.items_list, buildOpenNoteIntent(context, note.uid, appWidgetId))

            appWidgetManager.updateAppWidget(appWidgetId, views)
            // Makes the list factory reload its data, so the rows reflect the items stored most
            // recently.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.items_list)
        }
    }

    /**
     * Handles the app's own ADDED_FROM_APP broadcast, whose extras carry the widget id and a note
     * in toBundle format; the note is stored for that id and the widget is redrawn. Every other
     * action goes to AppWidgetProvider, which dispatches to onUpdate, onDeleted and the other
     * callbacks.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action

        if (action != null && context != null && action == "ru.alterex.notes2.appWidget.NoteAppWidget.ADDED_FROM_APP") {
            // Missing extras, or a Bundle that fromBundle rejects, throw from the !! operators.
            val extras = intent.extras!!
            val appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            val note = WidgetNote.fromBundle(extras)!!
            val prefs = WidgetPrefs(context)
            prefs.putNoteForWidget(note, appWidgetId)

            val appWidgetManager = AppWidgetManager.getInstance(context)
            updateWidget(context, appWidgetManager, appWidgetId)
        } else super.onReceive(context, intent)
    }

    /**
     * Redraws each widget id the system asks for, one after another; each call may also bind a
     * freshly saved unbound note.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Redraws the widget with its current note and theme when its options change; a null context
     * or manager skips the call.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        if (context != null && appWidgetManager != null) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Drops the stored binding for each removed widget id; a null array does nothing.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)

        val prefs = WidgetPrefs(context)
        appWidgetIds?.forEach { prefs.unbindWidget(it) }
    }

    /**
     * Runs when the last instance of this widget is removed, so all stored widget data is cleared.
     */
    override fun onDisabled(context: Context) = WidgetPrefs(context).clearAll()
}
