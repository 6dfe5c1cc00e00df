// Stand-in for MediaPipe's image container (com.google.mediapipe is not served): an image is a
// bitmap or a buffer of float32 values, as MediaPipeMaskBackend builds and reads them.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class MPImage internal constructor(
    val width: Int,
    val height: Int,
    internal val bitmap: Bitmap? = null,
    internal val buffer: ByteBuffer? = null,
) : AutoCloseable {
    override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap.width, bitmap.height, bitmap = bitmap)
}

object ByteBufferExtractor {
    @JvmStatic
    fun extract(image: MPImage): ByteBuffer =
        checkNotNull(image.buffer) { "Image has no buffer" }.asReadOnlyBuffer()
}
