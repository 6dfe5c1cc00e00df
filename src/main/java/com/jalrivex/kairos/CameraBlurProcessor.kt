package com.jalrivex.kairos

import java.nio.ByteBuffer
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

/**
 * The camera track's processor. Frames pass to the sink through the skin effect; with blur on and
 * the app in the foreground, each frame is copied to packed I420 within the work budget's size,
 * one frame at a time goes to the mask client, and the newest mask blurs the frame that is output.
 * Until a mask for the current generation exists, blurred output has nothing to show and the frame
 * is dropped, so the background never leaves unblurred.
 */
class CameraBlurProcessor(
    private val onLost: () -> Unit,
    private val maskClientFactory: () -> CameraMaskClient,
    private val skinEffectFactory: () -> CameraFrameEffect? = { null },
    private val clock: () -> Long = System::nanoTime,
    private val output: (CameraPixels) -> VideoFrame = ::outputFrame,
) : VideoProcessor {
    private class Mask(val token: Long, val value: ForegroundMask)

    private val lock = Any()
    private val gate = BlurFrameGate()
    private val budget = BlurWorkBudget()
    @Volatile private var sink: VideoSink? = null
    private var foreground = true
    private var maskClient: CameraMaskClient? = null
    private var effect: CameraFrameEffect? = null
    private var effectCreated = false
    private var mask: Mask? = null
    private var inFlight = false
    private var lost = false

    /**
     * True once the mask client failed or was lost, or the processor was closed: the camera track
     * needs a new processor.
     */
    val needsReplacement: Boolean get() = synchronized(lock) { lost || gate.closed }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    fun setBlur(enabled: Boolean) = synchronized(lock) {
        gate.enabled = enabled
        if (!enabled) mask = null
    }

    fun setForeground(visible: Boolean) = synchronized(lock) {
        foreground = visible
    }

    /**
     * Stops work until the capturer starts again; frames and masks in flight are dropped.
     */
    fun pause() = synchronized(lock) {
        gate.stop()
        mask = null
    }

    /**
     * After a camera switch the old masks no longer fit; frames and masks in flight are dropped.
     */
    fun invalidate() = synchronized(lock) {
        gate.reset()
        mask = null
    }

    override fun onCapturerStarted(success: Boolean) {
        synchronized(lock) { if (success) gate.start() }
    }

    override fun onCapturerStopped() = pause()

    override fun onFrameCaptured(frame: VideoFrame) {
        val target = sink ?: return
        val (running, token, blur) = synchronized(lock) {
            Triple(gate.running && !gate.closed, gate.generation, gate.enabled && foreground)
        }
        if (!running) return
        val processed = skinEffect()?.let { it.apply(frame) ?: return } ?: frame
        try {
            if (!blur) target.onFrame(processed) else blurred(processed, token)?.let { blurredFrame ->
                try { target.onFrame(blurredFrame) } finally { blurredFrame.release() }
            }
        } finally {
            if (processed !== frame) processed.release()
        }
    }

    private fun skinEffect(): CameraFrameEffect? = synchronized(lock) {
        if (!effectCreated && !gate.closed) {
            effectCreated = true
            effect = runCatching(skinEffectFactory).getOrNull()
        }
        effect
    }

    private fun blurred(frame: VideoFrame, token: Long): VideoFrame? {
        val pixels = packed(frame) ?: return null
        val now = clock()
        val (current, send) = synchronized(lock) {
            if (!gate.accepts(token)) return null
            val send = !inFlight && budget.start(now, token)
            if (send) inFlight = true
            mask?.takeIf { it.token == token }?.value to send
        }
        if (send) client()?.let { send(it, pixels, token, now) } ?: failed(token)
        return current?.let { output(BackgroundBlur.apply(pixels, it)) }
    }

    private fun client(): CameraMaskClient? = synchronized(lock) {
        maskClient ?: runCatching(maskClientFactory).getOrNull()?.also { maskClient = it }
    }

    private fun send(client: CameraMaskClient, pixels: CameraPixels, token: Long, startedAt: Long) {
        val task = runCatching { client.process(pixels) }.getOrElse {
            return failed(token)
        }
        task.addOnCompleteListener(Runnable::run) { result ->
            synchronized(lock) {
                inFlight = false
                if (!result.isSuccessful) return@addOnCompleteListener failed(token)
                val now = clock()
                budget.complete(now - startedAt, now)
                if (gate.accepts(token)) mask = Mask(token, result.result)
            }
        }
    }

    private fun failed(token: Long) {
        val report = synchronized(lock) {
            inFlight = false
            // Only the current generation's failure counts, and it is reported once.
            if (!gate.fail(token) || lost) return
            lost = true
            mask = null
            maskClient.also { maskClient = null }
        }
        runCatching { report?.close() }
        onLost()
    }

    /**
     * Scales the frame to the budget's even size and packs its planes back to back.
     */
    private fun packed(frame: VideoFrame): CameraPixels? {
        val source = frame.buffer
        val (width, height) = runCatching {
            synchronized(lock) { budget.dimensions(source.width, source.height) }
        }.getOrElse { return null }
        val scaled = if (width == source.width && height == source.height) null
        else source.cropAndScale(0, 0, source.width, source.height, width, height)
        val i420 = (scaled ?: source).toI420() ?: return null.also { scaled?.release() }
        try {
            val chromaWidth = width / 2
            val chromaHeight = height / 2
            return CameraPixels(
                width, height, frame.rotation, frame.timestampNs,
                i420.dataY.plane(i420.strideY, width, height),
                i420.dataU.plane(i420.strideU, chromaWidth, chromaHeight),
                i420.dataV.plane(i420.strideV, chromaWidth, chromaHeight),
            )
        } finally {
            i420.release()
            scaled?.release()
        }
    }

    private fun ByteBuffer.plane(stride: Int, width: Int, height: Int): ByteArray {
        val plane = ByteArray(width * height)
        val source = duplicate()
        for (row in 0 until height) {
            source.position(row * stride)
            source.get(plane, row * width, width)
        }
        return plane
    }

    /**
     * Stops work for good and releases the mask client and the effect.
     */
    fun close() {
        val (client, closing) = synchronized(lock) {
            gate.close()
            mask = null
            (maskClient to effect).also { maskClient = null; effect = null; effectCreated = true }
        }
        sink = null
        runCatching { client?.close() }
        runCatching { closing?.close() }
    }
}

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
