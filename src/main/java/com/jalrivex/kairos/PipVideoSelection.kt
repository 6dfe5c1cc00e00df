/*
 * Remembers which source, identified by user and screen flag, the picture-in-picture view shows,
 * so the choice outlives list rebuilds. Each call sorts items local, then remote, then screen,
 * keeping one item per source. current falls back to the first item when the remembered source is
 * gone.
 */
package com.jalrivex.kairos

internal class PipVideoSelection {
    private var selected: Source? = null

    private data class Source(val user: String, val screen: Boolean)

    private fun source(item: VideoItem) = Source(item.user, item.screen)

    private fun ordered(items: Collection<VideoItem>): List<VideoItem> =
        items.sortedWith(
            compareBy(
                { when {
                    it.screen -> 2
                    it.local -> 0
                    else -> 1
                } },
                { it.user },
                { it.key },
            ),
        ).distinctBy(::source)

    fun count(items: Collection<VideoItem>): Int = ordered(items).size

    fun current(items: Collection<VideoItem>): VideoItem? {
        val available = ordered(items)
        val item = available.firstOrNull { source(it) == selected } ?: available.firstOrNull()
        selected = item?.let(::source)
        return item
    }

    fun move(items: Collection<VideoItem>, direction: Int): VideoItem? {
        require(direction == -1 || direction == 1)
        val available = ordered(items)
        val item = current(available) ?: return null
        val index = available.indexOfFirst { source(it) == source(item) }
        // Adding size before the modulo keeps the index non-negative: with 3 items, index 0 and
        // direction -1 gives (0-1+3)%3 = 2, the last item.
        return available[(index + direction + available.size) % available.size].also {
            selected = source(it)
        }
    }

    fun clear() {
        selected = null
    }
}
