/*
 * Declares the backend that turns camera pixels into a foreground mask, and converts packed I420
 * frames into ARGB pixels for it. cameraMaskArgb validates the frame, then for each output pixel
 * maps its centre through the frame rotation into source coordinates, samples the luma and both
 * chroma planes bilinearly, and converts with limited-range BT.601 coefficients. The output is
 * stretched to the requested size, 256×256 by default, without keeping the aspect ratio.
 */
package com.jalrivex.kairos

import kotlin.math.floor
import kotlin.math.roundToInt

interface CameraMaskBackend : AutoCloseable {
    fun segment(frame: CameraPixels): ForegroundMask
}

fun cameraMaskArgb(
    frame: CameraPixels,
    outputWidth: Int = CameraMaskProtocol.MAX_MASK_SIDE,
    outputHeight: Int = CameraMaskProtocol.MAX_MASK_SIDE,
): IntArray {
    // Unlike CameraMaskProtocol.validateFrame, odd sizes pass here; chroma planes round up, so a
    // 5×3 frame needs 3×2 = 6 bytes per chroma plane.
    require(frame.width in 1..CameraMaskProtocol.MAX_SIDE && frame.height in 1..CameraMaskProtocol.MAX_SIDE) { "Invalid camera dimensions" }
    require(frame.rotation == 0 || frame.rotation == 90 || frame.rotation == 180 || frame.rotation == 270) {
        "Invalid camera rotation"
    }
    require(outputWidth in 1..CameraMaskProtocol.MAX_MASK_SIDE && outputHeight in 1..CameraMaskProtocol.MAX_MASK_SIDE) { "Invalid segmentation dimensions" }
    val chromaWidth = (frame.width + 1) / 2
    val chromaHeight = (frame.height + 1) / 2
    require(frame.y.size == frame.width * frame.height &&
        frame.u.size == chromaWidth * chromaHeight &&
        frame.v.size == chromaWidth * chromaHeight) { "Invalid packed I420 planes" }
    val pixels = IntArray(outputWidth * outputHeight)
    for (row in 0 until outputHeight) {
        // Output pixel centres are sampled: row 0 of 256 sits at v = 0.5/256.
        val v = (row + 0.5f) / outputHeight
        for (column in 0 until outputWidth) {
            val u = (column + 0.5f) / outputWidth
            // With rotation 90 the output's top-left corner takes the source's bottom-left, since
            // x follows v and y follows 1 − u. Multiplying by the size and subtracting 0.5 turns
            // the fraction into pixel-index coordinates.
            val sourceX = when (frame.rotation) {
                90 -> v
                180 -> 1 - u
                270 -> 1 - v
                else -> u
            } * frame.width - 0.5f
            val sourceY = when (frame.rotation) {
                90 -> 1 - u
                180 -> 1 - v
                270 -> u
                else -> v
            } * frame.height - 0.5f
            // Chroma is half resolution with samples centred between luma pairs, so luma
            // coordinate x maps to x/2 − 0.25: luma 3.0 lands on chroma 1.25. Luma is offset by 16
            // and chroma by 128 before conversion.
            val yValue = frame.y.sample(frame.width, frame.height, sourceX, sourceY) - 16
            val uValue = frame.u.sample(
                chromaWidth,
                chromaHeight,
                sourceX / 2 - 0.25f,
                sourceY / 2 - 0.25f,
            ) - 128
            val vValue = frame.v.sample(
                chromaWidth,
                chromaHeight,
                sourceX / 2 - 0.25f,
                sourceY / 2 - 0.25f,
            ) - 128
            // Each channel is rounded and clamped to 0–255 and packed as opaque ARGB.
            val y = 1.164383f * yValue
            pixels[row * outputWidth + column] =
                0xff000000.toInt() or
                    ((y + 1.596027f * vValue).roundToInt().coerceIn(0, 255) shl 16) or
                    ((y - 0.391762f * uValue - 0.812968f * vValue)
                        .roundToInt().coerceIn(0, 255) shl 8) or
                    (y + 2.017232f * uValue).roundToInt().coerceIn(0, 255)
        }
    }
    return pixels
}

/**
 * Bilinear sample with edge clamping: the point is clamped into the plane, and at the last column
 * or row the neighbour is the pixel itself. At x = 1.25 the left column weighs 0.75 and the next
 * 0.25.
 */
private fun ByteArray.sample(width: Int, height: Int, x: Float, y: Float): Float {
    val clampedX = x.coerceIn(0f, (width - 1).toFloat())
    val clampedY = y.coerceIn(0f, (height - 1).toFloat())
    val left = floor(clampedX).toInt()
    val top = floor(clampedY).toInt()
    val right = minOf(left + 1, width - 1)
    val bottom = minOf(top + 1, height - 1)
    val horizontal = clampedX - left
    val vertical = clampedY - top
    val topLeft = top * width + left
    val bottomLeft = bottom * width + left
    return (this[topLeft].i() * (1 - horizontal) + this[topLeft + right - left].i() * horizontal) *
        (1 - vertical) +
        (this[bottomLeft].i() * (1 - horizontal) + this[bottomLeft + right - left].i() * horizontal) *
        vertical
}

/**
 * Bytes are read as unsigned 0–255.
 */
private fun Byte.i() = toInt() and 0xff
