package com.jalrivex.kairos

import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.jalrivex.kairos.host.HostPage
import java.nio.ByteBuffer
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class BlurTest {
    private val width = 64
    private val height = 48

    /** The boundary between the app's process and ":camera_effects": each message to the worker is parcelled. */
    private class OtherProcess(private val worker: IBinder) : Binder() {
        override fun queryLocalInterface(descriptor: String) = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = worker.transact(code, data, reply, flags)
    }

    /**
     * A camera frame, all checkerboard so blurring shows: a sharp 16/235 subject in the middle of a
     * faint 118/138 background.
     */
    private fun frame(): VideoFrame {
        fun plane(w: Int, h: Int, value: (Int, Int) -> Int) = ByteBuffer.allocateDirect(w * h).apply {
            for (y in 0 until h) for (x in 0 until w) put(value(x, y).toByte())
            rewind()
        }
        val luma = plane(width, height) { x, y ->
            val even = (x + y) % 2 == 0
            if (x in 24 until 40 && y in 16 until 32) (if (even) 16 else 235) else if (even) 118 else 138
        }
        val buffer = JavaI420Buffer.wrap(width, height, luma, width,
            plane(width / 2, height / 2) { _, _ -> 128 }, width / 2, plane(width / 2, height / 2) { _, _ -> 128 }, width / 2) {}
        return VideoFrame(buffer, 0, 1L)
    }

    @Test
    fun theIsolatedMaskWorkerBlursTheBackgroundAndKeepsTheSubject() {
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName("${app.packageName}:camera_effects")
        ShadowProcess.setPid(4242)
        val worker = Robolectric.buildService(CameraMaskService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CameraMaskService::class.java),
            OtherProcess(worker.onBind(null)))
        val outputs = mutableListOf<CameraPixels>()
        var lost = 0
        val processor = CameraBlurProcessor(onLost = { lost++ }, maskClientFactory = { IsolatedCameraMaskClient(app) },
            output = { pixels -> outputs += pixels; frame() })
        val delivered = mutableListOf<VideoFrame>()
        processor.setSink(VideoSink { delivered += it })
        processor.onCapturerStarted(true)
        processor.onFrameCaptured(frame())
        assertEquals(1, delivered.size) // blur off: passed through
        processor.setBlur(true)
        processor.onFrameCaptured(frame()) // no mask yet: dropped, mask requested
        assertEquals(1, delivered.size)
        val y = HostPage.until { processor.onFrameCaptured(frame()); outputs.firstOrNull() }.y
        assertEquals(0, lost)
        for (row in 0 until height) for (column in 0 until width) {
            val value = y[row * width + column].toInt() and 0xff
            if (row in 18 until 30 && column in 26 until 38) assertEquals(if ((row + column) % 2 == 0) 16 else 235, value)
            else if (row !in 10 until 38 || column !in 18 until 46) assertTrue("$column,$row: $value", value in 120..136)
        }
        processor.close()
    }

    @Test
    fun aCameraSwitchDropsTheMaskAndALostWorkerReplacesTheProcessor() {
        var lost = 0
        var result: (CameraPixels) -> Task<ForegroundMask> = { Tasks.forResult(ForegroundMask(1, 1, floatArrayOf(1f))) }
        val processor = CameraBlurProcessor(
            onLost = { lost++ },
            maskClientFactory = { object : CameraMaskClient {
                override fun process(frame: CameraPixels) = result(frame)
                override fun close() = Unit
            } },
            output = { frame() },
        )
        val delivered = mutableListOf<VideoFrame>()
        processor.setSink(VideoSink { delivered += it })
        processor.onCapturerStarted(true)
        processor.setBlur(true)
        processor.onFrameCaptured(frame())
        processor.onFrameCaptured(frame())
        assertEquals(1, delivered.size)
        // A camera switch drops the old mask.
        processor.invalidate()
        processor.onFrameCaptured(frame())
        assertEquals(1, delivered.size)
        result = { Tasks.forException(IllegalStateException("worker died")) }
        Thread.sleep(130) // the work budget lets a new mask start
        processor.invalidate()
        processor.onFrameCaptured(frame())
        assertEquals(1, lost)
        assertTrue(processor.needsReplacement)
        processor.close()
    }
}
