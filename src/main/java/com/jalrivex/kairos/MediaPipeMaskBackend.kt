/*
 * Turns a camera frame into a per-pixel foreground probability mask using a MediaPipe selfie
 * segmenter that runs on the CPU in single-image mode. Each call builds a square bitmap from the
 * frame and segments it. It then checks the single confidence channel and copies it into a
 * FloatArray, and a finally block releases every native image. segment and close share one
 * monitor, so closing cannot overlap a running segmentation.
 */
package com.jalrivex.kairos

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import java.nio.ByteOrder

class MediaPipeMaskBackend(context: Context) : CameraMaskBackend {
  /**
   * Only confidence masks are requested, not a category mask, and the model file is loaded from
   * the app's assets by name.
   */
  private val segmenter = ImageSegmenter.createFromOptions(
    context.applicationContext,
    ImageSegmenter.ImageSegmenterOptions.builder()
      .setBaseOptions(
        BaseOptions.builder()
          .setModelAssetPath("selfie_segmenter.tflite")
          .setDelegate(Delegate.CPU)
          .build()
      )
      .setRunningMode(RunningMode.IMAGE)
      .setOutputCategoryMask(false)
      .setOutputConfidenceMasks(true)
      .build()
  )
  /**
   * Guarded by the object's monitor; once set, segment fails fast through check, and later close
   * calls return early.
   */
  private var closed = false

  @Synchronized
  override fun segment(frame: CameraPixels): ForegroundMask {
    check(!closed) { "Segmentation backend is closed" }
    val argb = cameraMaskArgb(frame)
    // The bitmap is MAX_MASK_SIDE square, so the ARGB array must hold at least that side squared
    // pixels or createBitmap throws.
    val bitmap = Bitmap.createBitmap(
      argb,
      CameraMaskProtocol.MAX_MASK_SIDE,
      CameraMaskProtocol.MAX_MASK_SIDE,
      Bitmap.Config.ARGB_8888,
    )
    // These are declared outside try so that finally can release whatever was created before a
    // failure.
    var image: MPImage? = null
    var masks: List<MPImage> = emptyList()
    var category: MPImage? = null
    return try {
      image = BitmapImageBuilder(bitmap).build()
      val result = segmenter.segment(image)
      masks = result.confidenceMasks().orElse(emptyList())
      category = result.categoryMask().orElse(null)
      // The selfie model must yield exactly one channel; zero or several throws
      // IllegalStateException, and finally still closes them.
      check(masks.size == 1) { "Unexpected selfie confidence channels" }
      val source = masks[0]
      val width = source.width
      val height = source.height
      check(width in 1..CameraMaskProtocol.MAX_MASK_SIDE && height in 1..CameraMaskProtocol.MAX_MASK_SIDE) {
        "Invalid selfie mask dimensions"
      }
      val count = width * height
      // duplicate shares the bytes but keeps its own position, so the order and rewind calls below
      // do not move the extracted buffer's position.
      val buffer = ByteBufferExtractor.extract(source)
        .duplicate()
        .order(ByteOrder.nativeOrder())
      buffer.rewind()
      // Example: a 256 by 256 mask needs 65,536 floats, which is 262,144 bytes; any other byte
      // count throws.
      check(buffer.remaining() == count * Float.SIZE_BYTES) {
        "Invalid selfie mask buffer"
      }
      val values = FloatArray(count)
      buffer.asFloatBuffer().get(values)
      // NaN, infinities or values outside 0..1 reject the whole frame rather than being clamped.
      check(values.all { it.isFinite() && it in 0f..1f }) { "Invalid selfie probabilities" }
      ForegroundMask(width, height, values)
    } finally {
      // Native images are released even when segmentation fails; close errors are ignored.
      masks.forEach { runCatching(it::close) }
      category?.let { runCatching(it::close) }
      image?.let { runCatching(it::close) }
      // The bitmap is recycled last, after the MPImage that wraps it has been closed.
      if (!bitmap.isRecycled) bitmap.recycle()
    }
  }

  @Synchronized
  override fun close() {
    if (closed) return
    closed = true
    segmenter.close()
  }
}
