/*
 * Keeps a renderer attached to a remote video track until close, recording when the latest frame
 * arrived and the largest size requested through keepSize; close detaches the sink and closes the
 * visibility object.
 */
package com.jalrivex.kairos

import android.os.SystemClock
import io.livekit.android.room.track.RemoteVideoTrack
import livekit.org.webrtc.VideoSink

internal class IncomingVideoLease(
    val track: RemoteVideoTrack,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : AutoCloseable {
    private var closed = false

    @Volatile
    var lastFrameAt: Long = 0L
        private set

    private val visibility = NativeVideoVisibility(320, 180)
    private val sink = VideoSink { lastFrameAt = clock() }

    init {
        track.addRenderer(sink, visibility)
    }

    /**
     * The size only grows: starting at 320x180, keepSize(200, 720) gives 320x720.
     */
    fun keepSize(width: Int, height: Int) {
        val current = visibility.size()
        visibility.update(
            maxOf(current.width, width),
            maxOf(current.height, height),
        )
    }

    override fun close() {
        if (closed) return
        closed = true
        track.removeRenderer(sink)
        visibility.close()
    }
}
