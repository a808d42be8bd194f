/*
 * Maps each of the five note display modes to its type-icon drawable; the when is exhaustive, so
 * any new mode must be given an icon here.
 */
package notetype

import notes.notepad.notebook.tasks.R

class NoteTypeIcons {
    fun getIconRes(mode: NoteDisplayMode): Int {
        return when (mode) {
            NoteDisplayMode.AUDIO -> R.drawable.ic_type_audio
            NoteDisplayMode.DRAW -> R.drawable.ic_type_draw
            NoteDisplayMode.IMAGE -> R.drawable.ic_type_image
            NoteDisplayMode.TEXT -> R.drawable.ic_type_text
            NoteDisplayMode.LIST -> R.drawable.ic_type_list
        }
    }
}
