package com.jalrivex.kairos

import livekit.org.webrtc.VideoFrame

/**
 * Adapts outputFrame to a function type; each call allocates a new buffer.
 */
internal object CameraBlurProcessorFrameOutput : (CameraPixels) -> VideoFrame {
    override operator fun invoke(pixels: CameraPixels) = outputFrame(pixels)
}
