/*
 * Tracks which chat audio ids are playing for the current document, at most 32 at once, and drops
 * updates tagged with any other document.
 */
package com.jalrivex.kairos

class ChatAudioPlayback {
    private var document = 0L
    private val playing = mutableSetOf<String>()

    val active: Boolean get() = playing.isNotEmpty()

    fun reset(nextDocument: Long) {
        document = nextDocument
        playing.clear()
    }

    fun clear() {
        playing.clear()
    }

    fun update(sourceDocument: Long, id: String, enabled: Boolean, foreground: Boolean): Boolean {
        if (sourceDocument != document || !id.matches(Regex("[0-9]{1,12}"))) return false
        if (!enabled) {
            playing.remove(id)
            return true
        }
        // A stop is accepted even in the background; a start needs the foreground and a free slot,
        // unless the id is already present.
        if (!foreground || (playing.size >= 32 && !playing.contains(id))) return false
        playing.add(id)
        return true
    }
}
