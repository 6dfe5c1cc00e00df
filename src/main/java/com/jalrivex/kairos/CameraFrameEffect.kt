/*
 * Declares a closeable per-frame camera effect that maps a frame to another frame or null.
 */
package com.jalrivex.kairos

import livekit.org.webrtc.VideoFrame

interface CameraFrameEffect : AutoCloseable {
    fun apply(frame: VideoFrame): VideoFrame?
}
