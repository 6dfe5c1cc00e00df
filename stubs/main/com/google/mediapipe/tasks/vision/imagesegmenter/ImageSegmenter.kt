// Stand-in for MediaPipe's image segmenter (com.google.mediapipe and its selfie model are not
// served). It computes one confidence mask from the image it is given: a pixel's distance in colour
// from the image's border, where the background is taken to be, smoothed to 0..1.
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import kotlin.math.sqrt

class ImageSegmenterResult internal constructor(private val confidence: List<MPImage>) {
    fun confidenceMasks(): Optional<List<MPImage>> = Optional.of(confidence)
    fun categoryMask(): Optional<MPImage> = Optional.empty()
}

class ImageSegmenter private constructor(private val options: ImageSegmenterOptions) : AutoCloseable {
    private var closed = false

    class ImageSegmenterOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val outputConfidenceMasks: Boolean,
    ) {
        class Builder internal constructor() {
            private var base: BaseOptions? = null
            private var mode = RunningMode.IMAGE
            private var confidence = true
            fun setBaseOptions(value: BaseOptions) = apply { base = value }
            fun setRunningMode(value: RunningMode) = apply { mode = value }
            /**
             * The flag is ignored, so categoryMask() stays empty. MediaPipe produces a category
             * mask when it is set.
             */
            fun setOutputCategoryMask(value: Boolean) = apply { }
            fun setOutputConfidenceMasks(value: Boolean) = apply { confidence = value }
            fun build() = ImageSegmenterOptions(base, mode, confidence)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    fun segment(image: MPImage): ImageSegmenterResult {
        check(!closed) { "ImageSegmenter is closed" }
        check(options.runningMode == RunningMode.IMAGE) { "Only IMAGE mode is supported" }
        val bitmap = checkNotNull(image.bitmap) { "Only bitmap images are supported" }
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        var red = 0.0; var green = 0.0; var blue = 0.0; var count = 0
        for (y in 0 until height) for (x in 0 until width) {
            if (x != 0 && y != 0 && x != width - 1 && y != height - 1) continue
            val p = pixels[y * width + x]
            red += (p shr 16) and 0xff; green += (p shr 8) and 0xff; blue += p and 0xff; count++
        }
        red /= count; green /= count; blue /= count
        val values = ByteBuffer.allocate(width * height * 4).order(ByteOrder.nativeOrder())
        for (p in pixels) {
            val dr = ((p shr 16) and 0xff) - red
            val dg = ((p shr 8) and 0xff) - green
            val db = (p and 0xff) - blue
            // A colour 64 levels away from the background is certainly foreground.
            values.putFloat((sqrt(dr * dr + dg * dg + db * db) / 64.0).coerceIn(0.0, 1.0).toFloat())
        }
        values.rewind()
        val masks = if (options.outputConfidenceMasks) listOf(MPImage(width, height, buffer = values)) else emptyList()
        return ImageSegmenterResult(masks)
    }

    override fun close() {
        closed = true
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: ImageSegmenterOptions) = ImageSegmenter(options)
    }
}
