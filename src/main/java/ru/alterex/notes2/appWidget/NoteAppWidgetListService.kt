/*
 * Hands each widget list request a WidgetRemoteViewsFactory built from the application context and
 * the incoming intent.
 */
package ru.alterex.notes2.appWidget

import android.content.Intent
import android.widget.RemoteViewsService

class NoteAppWidgetListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WidgetRemoteViewsFactory(this.applicationContext, intent)
    }
}
