package com.jalrivex.kairos

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.nio.ByteBuffer
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlurTest {
    private val width = 64
    private val height = 48

    /** A camera frame whose luma is a checkerboard of 0 and 255, so blurring shows. */
    private fun frame(): VideoFrame {
        fun plane(w: Int, h: Int, value: (Int, Int) -> Int) = ByteBuffer.allocateDirect(w * h).apply {
            for (y in 0 until h) for (x in 0 until w) put(value(x, y).toByte())
            rewind()
        }
        val buffer = JavaI420Buffer.wrap(width, height, plane(width, height) { x, y -> if ((x + y) % 2 == 0) 0 else 255 }, width,
            plane(width / 2, height / 2) { _, _ -> 128 }, width / 2, plane(width / 2, height / 2) { _, _ -> 128 }, width / 2) {}
        return VideoFrame(buffer, 0, 1L)
    }

    /** Foreground on the left half of the picture, background on the right. */
    private val leftHalf = ForegroundMask(16, 16, FloatArray(256) { if (it % 16 < 8) 1f else 0f })

    @Test
    fun backgroundIsBlurredWhereTheMaskSaysSoAndALostMaskReplacesTheProcessor() {
        val outputs = mutableListOf<CameraPixels>()
        var lost = 0
        var result: (CameraPixels) -> Task<ForegroundMask> = { Tasks.forResult(leftHalf) }
        val processor = CameraBlurProcessor(
            onLost = { lost++ },
            maskClientFactory = { object : CameraMaskClient {
                override fun process(frame: CameraPixels) = result(frame)
                override fun close() = Unit
            } },
            clock = { System.nanoTime() },
            output = { pixels -> outputs += pixels; frame() },
        )
        val delivered = mutableListOf<VideoFrame>()
        processor.setSink(VideoSink { delivered += it })
        processor.onCapturerStarted(true)
        processor.onFrameCaptured(frame())
        assertEquals(1, delivered.size) // blur off: passed through
        processor.setBlur(true)
        processor.onFrameCaptured(frame()) // no mask yet: dropped, mask requested
        assertEquals(1, delivered.size)
        processor.onFrameCaptured(frame())
        assertEquals(2, delivered.size)
        val y = outputs.single().y
        for (row in 4 until height - 4) {
            for (column in 2 until 20) assertEquals(if ((column + row) % 2 == 0) 0 else 255, y[row * width + column].toInt() and 0xff)
            for (column in 44 until 60) assertTrue((y[row * width + column].toInt() and 0xff) in 100..155)
        }
        // A camera switch drops the old mask.
        processor.invalidate()
        processor.onFrameCaptured(frame())
        assertEquals(2, delivered.size)
        result = { Tasks.forException(IllegalStateException("worker died")) }
        Thread.sleep(130) // the work budget lets a new mask start
        processor.invalidate()
        processor.onFrameCaptured(frame())
        assertEquals(1, lost)
        assertTrue(processor.needsReplacement)
        processor.close()
    }

    @Test
    fun maskWorkerBackendSegmentsTheFrameItIsGiven() {
        // Robolectric's pipes carry no bytes, so the worker's backend is driven as CameraMaskService drives it.
        val backend = MediaPipeMaskBackend(RuntimeEnvironment.getApplication())
        // A bright square in the middle of a dark picture.
        val frame = CameraPixels(width, height, 0, 1L,
            ByteArray(width * height) { i -> if (i % width in 24 until 40 && i / width in 16 until 32) 235.toByte() else 16 },
            ByteArray(width * height / 4) { 128.toByte() }, ByteArray(width * height / 4) { 128.toByte() })
        val mask = backend.segment(frame)
        assertEquals(256, mask.width)
        assertTrue(mask.values[128 * 256 + 128] > 0.9f)
        assertTrue(mask.values[10 * 256 + 10] < 0.1f)
        backend.close()
        assertTrue(runCatching { backend.segment(frame) }.isFailure)
    }
}
