package notetype

/**
 * A note's type is stored as the ordinal of its mode, so the order of the entries is fixed.
 */
enum class NoteDisplayMode {
    /**
     * By ordinal: AUDIO 0, DRAW 1, IMAGE 2, TEXT 3, LIST 4, the type numbers the tests send.
     */
    AUDIO, DRAW, IMAGE, TEXT, LIST
}
