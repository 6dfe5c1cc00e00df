/*
 * Reports a video sink's size and visibility to LiveKit, clamping each dimension to at least 1.
 * Listeners are notified only when the size actually changes and the sink is still open, and after
 * close it reports itself as invisible.
 */
package com.jalrivex.kairos

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.video.VideoSinkVisibility

class NativeVideoVisibility(width: Int, height: Int) : VideoSinkVisibility() {
    private var dimensions = Track.Dimensions(width.coerceAtLeast(1), height.coerceAtLeast(1))
    private var active = true

    override fun isVisible(): Boolean = active
    override fun size(): Track.Dimensions = dimensions

    fun update(width: Int, height: Int) {
        val next = Track.Dimensions(width.coerceAtLeast(1), height.coerceAtLeast(1))
        if (next != dimensions && active) {
            dimensions = next
            notifyChanged()
        }
    }

    override fun close() {
        active = false
        super.close()
    }
}
