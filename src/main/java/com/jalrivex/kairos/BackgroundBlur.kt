/*
 * Blurs the background of a planar YUV camera frame while keeping the foreground sharp, using a
 * low-resolution foreground mask as the blend weight. apply sizes the blur from the frame's
 * shorter side and passes each plane to plane, which box-blurs it twice and then mixes every pixel
 * between its sharp and blurred values by a weight from alpha. The u and v planes are taken as
 * half the frame size, rounded up, with half the radius. Positions are normalized to 0..1, so one
 * mask serves planes of any resolution.
 */
package com.jalrivex.kairos

import kotlin.math.floor
import kotlin.math.roundToInt

object BackgroundBlur {
    fun apply(frame: CameraPixels, mask: ForegroundMask): CameraPixels {
        require(frame.rotation in setOf(0, 90, 180, 270))
        require(mask.width > 0 && mask.height > 0 && mask.values.size == mask.width * mask.height)
        require(mask.values.all { it.isFinite() })
        // Example: 1280x720 gives 720 / 24 = 30 for luma and 15 for chroma; a shorter side under
        // 96 falls back to 4 and 2.
        val blurSize = maxOf(4, minOf(frame.width, frame.height) / 24)
        return frame.copy(
            y = plane(frame, mask, frame.y, frame.width, frame.height, blurSize),
            u = plane(frame, mask, frame.u, (frame.width + 1) / 2, (frame.height + 1) / 2, maxOf(2, blurSize / 2)),
            v = plane(frame, mask, frame.v, (frame.width + 1) / 2, (frame.height + 1) / 2, maxOf(2, blurSize / 2)),
        )
    }

    private fun plane(
        frame: CameraPixels,
        mask: ForegroundMask,
        source: ByteArray,
        width: Int,
        height: Int,
        radius: Int,
    ): ByteArray {
        require(source.size == width * height)
        // Two box passes give a smoother, tent-shaped blur; the result is then overwritten in
        // place, which works because each index is read before it is written.
        val blurred = box(box(source, width, height, radius), width, height, radius)
        for (row in 0 until height) {
            val sourceCoordinateY = (row + 0.5f) / height
            for (column in 0 until width) {
                val index = row * width + column
                val sourceCoordinateX = (column + 0.5f) / width
                val alpha = alpha(frame, mask, sourceCoordinateX, sourceCoordinateY)
                val sharp = source[index].toInt() and 0xff
                val soft = blurred[index].toInt() and 0xff
                blurred[index] = (sharp * alpha + soft * (1f - alpha)).roundToInt().toByte()
            }
        }
        return blurred
    }

    // Samples the mask bilinearly at the rotated position and smooths it into a blend weight.
    private fun alpha(frame: CameraPixels, mask: ForegroundMask, x: Float, y: Float): Float {
        // Maps the frame position into the mask's orientation; at 90 degrees, frame point (x, y)
        // reads the mask at (1 - y, x).
        val rotatedX = when (frame.rotation) {
            90 -> 1 - y
            180 -> 1 - x
            270 -> y
            else -> x
        }
        val rotatedY = when (frame.rotation) {
            90 -> x
            180 -> 1 - y
            270 -> 1 - x
            else -> y
        }
        // Subtracting 0.5 moves to pixel-center coordinates, and clamping keeps the 2x2
        // neighbourhood inside the mask, so the border values repeat.
        val sampleX = (rotatedX * mask.width - 0.5f).coerceIn(0f, (mask.width - 1).toFloat())
        val sampleY = (rotatedY * mask.height - 0.5f).coerceIn(0f, (mask.height - 1).toFloat())
        val left = floor(sampleX).toInt()
        val top = floor(sampleY).toInt()
        val right = minOf(left + 1, mask.width - 1)
        val bottom = minOf(top + 1, mask.height - 1)
        val horizontal = sampleX - left
        val vertical = sampleY - top
        val raw = (mask.values[top * mask.width + left] * (1 - horizontal) + mask.values[top * mask.width + right] * horizontal) * (1 - vertical) +
            (mask.values[bottom * mask.width + left] * (1 - horizontal) + mask.values[bottom * mask.width + right] * horizontal) * vertical
        // Raw values up to 0.25 count as background and from 0.85 as foreground; a smoothstep
        // eases between them, e.g. raw 0.4 gives 0.25, then 0.15625.
        val confidence = ((raw - 0.25f) / 0.60f).coerceIn(0f, 1f)
        return confidence * confidence * (3 - 2 * confidence)
    }

    /**
     * Separable box filter: a horizontal pass into a temporary plane, then a vertical pass, each
     * output being the window sum divided by 2 * radius + 1, truncated. Indices past an edge are
     * clamped, repeating border pixels.
     */
    private fun box(source: ByteArray, width: Int, height: Int, radius: Int): ByteArray {
        val horizontal = ByteArray(source.size)
        val blurred = ByteArray(source.size)
        val divisor = radius * 2 + 1
        for (row in 0 until height) {
            var sum = 0
            for (offset in -radius..radius) sum += source[row * width + offset.coerceIn(0, width - 1)].toInt() and 0xff
            for (column in 0 until width) {
                horizontal[row * width + column] = (sum / divisor).toByte()
                // Slides the window by adding the entering sample and dropping the leaving one, so
                // the cost per pixel does not depend on the radius.
                sum += (source[row * width + minOf(width - 1, column + radius + 1)].toInt() and 0xff) -
                    (source[row * width + maxOf(0, column - radius)].toInt() and 0xff)
            }
        }
        for (column in 0 until width) {
            var sum = 0
            for (offset in -radius..radius) sum += horizontal[offset.coerceIn(0, height - 1) * width + column].toInt() and 0xff
            for (row in 0 until height) {
                blurred[row * width + column] = (sum / divisor).toByte()
                sum += (horizontal[minOf(height - 1, row + radius + 1) * width + column].toInt() and 0xff) -
                    (horizontal[maxOf(0, row - radius) * width + column].toInt() and 0xff)
            }
        }
        return blurred
    }
}
