@file:JvmName("CameraBlurProcessorKt")

package com.jalrivex.kairos

import java.nio.ByteBuffer
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame

/**
 * Copies packed I420 planes into a newly allocated buffer; the returned frame owns it.
 */
internal fun outputFrame(pixels: CameraPixels): VideoFrame {
    val buffer = JavaI420Buffer.allocate(pixels.width, pixels.height)
    try {
        pixels.y.copyPlane(buffer.dataY, buffer.strideY, pixels.width, pixels.height)
        // Chroma planes are half size rounded up, so a 641-pixel-wide frame has 321-byte chroma
        // rows.
        pixels.u.copyPlane(
            buffer.dataU,
            buffer.strideU,
            (pixels.width + 1) / 2,
            (pixels.height + 1) / 2,
        )
        pixels.v.copyPlane(
            buffer.dataV,
            buffer.strideV,
            (pixels.width + 1) / 2,
            (pixels.height + 1) / 2,
        )
        return VideoFrame(buffer, pixels.rotation, pixels.timestamp)
    } catch (error: Exception) {
        // Releases the buffer before rethrowing, so a failed copy does not leak it.
        buffer.release()
        throw error
    }
}

/**
 * Source rows are packed back to back; target rows start every stride bytes, which must be at
 * least the width.
 */
private fun ByteArray.copyPlane(target: ByteBuffer, stride: Int, width: Int, height: Int) {
    for (row in 0 until height) {
        target.position(row * stride)
        target.put(this, row * width, width)
    }
    // Leaves the position at zero so readers of the plane start at its first byte.
    target.rewind()
}
