/*
 * Runs a fragment shader over camera texture frames on a dedicated GL thread whose EGL context
 * shares objects with the capture thread's context. apply runs on the capture buffer's handler
 * thread, builds or replaces a GlSession when that handler or the current EGL context changes, and
 * blocks while the session draws. The session first draws the input into an RGBA framebuffer to
 * bake in its transform, then renders the shader into one of at most three pooled slot
 * framebuffers that back the returned RGB frame. A slot stays busy until its frame is released,
 * and teardown of EGL and the thread waits for every busy slot.
 */
package com.jalrivex.kairos

import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.Callable
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.GlRectDrawer
import livekit.org.webrtc.GlShader
import livekit.org.webrtc.GlTextureFrameBuffer
import livekit.org.webrtc.GlUtil
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.TextureBufferImpl
import livekit.org.webrtc.ThreadUtils
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.YuvConverter

class CameraSkinSoftener(
    private val vertex: String,
    private val fragment: String,
) : CameraFrameEffect {
    /**
     * Volatile because close may be called from a thread other than the one running apply.
     */
    @Volatile private var closed = false
    /**
     * Set after any runtime error and never reset, so every later frame passes through unchanged.
     */
    private var failed = false
    private var session: GlSession? = null

    override fun apply(frame: VideoFrame): VideoFrame? {
        if (closed) return null
        if (failed) return frame
        val buffer = frame.buffer as? TextureBufferImpl ?: return frame
        // Frames are only processed on the buffer's own handler thread, because the current EGL
        // context read below must be the capture context the session shares with.
        if (Looper.myLooper() != buffer.toI420Handler.looper) return frame
        val context = EGL14.eglGetCurrentContext()
        if (context == EGL14.EGL_NO_CONTEXT) return frame
        return try {
            var current = session
            // A new session is built when either the capture handler or its EGL context differs
            // from the one the old session was made with; the old one is closed first.
            if (current == null || current.captureHandler != buffer.toI420Handler || current.context != context) {
                current?.close()
                current = GlSession(buffer.toI420Handler, context).also { session = it }
            }
            // Waits for the capture context's pending GL work so the input texture is complete
            // before the session's shared context samples it.
            GLES20.glFinish()
            current.draw(frame, buffer)
        } catch (error: RuntimeException) {
            failed = true
            session?.close()
            session = null
            Log.w("KairosSkin", "Skin smoothing unavailable; keeping camera", error)
            frame
        }
    }

    override fun close() {
        closed = true
        session?.close()
        session = null
    }

    /**
     * Owns a HandlerThread with its own EGL context shared with the capture context; every GL call
     * goes through that thread's handler.
     */
    private inner class GlSession(
        val captureHandler: Handler,
        val context: EGLContext,
    ) : AutoCloseable {
        private val thread = HandlerThread("KairosSkinGL").apply { start() }
        private val handler = Handler(thread.looper)
        /**
         * Four corners of a full-viewport quad in triangle-strip order, read by the shader's
         * "position" attribute.
         */
        private val vertices = GlUtil.createFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
        private val slots = mutableListOf<Slot>()
        private lateinit var egl: EglBase
        private lateinit var converter: YuvConverter
        private var normalizer: GlRectDrawer? = null
        private var source: GlTextureFrameBuffer? = null
        private var shader: GlShader? = null
        @Volatile private var disposed = false
        /**
         * released makes finishClose tear down only once; cleanupStarted stays false until close's
         * cleanup has run on the GL thread.
         */
        private var released = false
        private var cleanupStarted = false

        init {
            try {
                // Blocks the caller until the EGL setup has run on the GL thread.
                ThreadUtils.invokeAtFrontUninterruptibly(handler) {
                    egl = EglBase.createEgl14(context, EglBase.CONFIG_PIXEL_BUFFER)
                    egl.createDummyPbufferSurface()
                    egl.makeCurrent()
                    converter = YuvConverter()
                }
            } catch (error: RuntimeException) {
                // On setup failure, releases whatever EGL state exists and stops the thread, then
                // rethrows so apply marks the effect failed.
                ThreadUtils.invokeAtFrontUninterruptibly(handler) {
                    if (::egl.isInitialized) runCatching { egl.release() }
                }
                thread.quitSafely()
                throw error
            }
        }

        fun draw(frame: VideoFrame, input: TextureBufferImpl): VideoFrame? =
            ThreadUtils.invokeAtFrontUninterruptibly(handler, Callable { drawOwned(frame, input) })

        private fun drawOwned(frame: VideoFrame, input: TextureBufferImpl): VideoFrame? {
            check(Looper.myLooper() == handler.looper)
            if (disposed) return null
            egl.makeCurrent()
            // With no array buffer bound, the client-side FloatBuffer passed to the attribute
            // pointer is read directly.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            val draw = normalizer ?: GlRectDrawer().also { normalizer = it }
            val capture = source ?: GlTextureFrameBuffer(GLES20.GL_RGBA).also { source = it }
            val program = shader ?: GlShader(vertex, fragment).also { shader = it }
            // Reuses a free slot or adds one; with three slots all busy the call returns null.
            val slot = slots.firstOrNull { !it.busy } ?: run {
                if (slots.size >= 3) return null
                Slot(GlTextureFrameBuffer(GLES20.GL_RGBA)).also(slots::add)
            }
            try {
                slot.busy = true
                val width = input.width
                val height = input.height
                capture.setSize(width, height)
                slot.buffer.setSize(width, height)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, capture.frameBufferId)
                // The first pass applies the input's transform, which is why the output frame can
                // carry an identity Matrix.
                val matrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(input.transformMatrix)
                if (input.type == VideoFrame.TextureBuffer.Type.OES) {
                    draw.drawOes(input.textureId, matrix, width, height, 0, 0, width, height)
                } else {
                    draw.drawRgb(input.textureId, matrix, width, height, 0, 0, width, height)
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, slot.buffer.frameBufferId)
                GLES20.glViewport(0, 0, width, height)
                program.useProgram()
                vertices.position(0)
                program.setVertexAttribArray("position", 2, vertices)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, capture.textureId)
                GLES20.glUniform1i(program.getUniformLocation("camera"), 0)
                // Size of one texel, e.g. a 1280×720 input gives (1/1280, 1/720).
                GLES20.glUniform2f(program.getUniformLocation("pixel"), 1f / width, 1f / height)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                GlUtil.checkNoGLES2Error("Kairos skin smoothing")
                GLES20.glFinish()
                // The slot is handed back on the GL thread once the frame is released.
                val release = Runnable {
                    val returnSlot = Runnable {
                        slot.busy = false
                        // If the session closed while this frame was out, the slot's buffer is
                        // freed here and finishClose may complete teardown.
                        if (disposed) {
                            cameraCleanup {
                                egl.makeCurrent()
                                slot.buffer.release()
                            }
                            slots.remove(slot)
                            finishClose()
                        }
                    }
                    if (Looper.myLooper() == handler.looper) {
                        returnSlot.run()
                    } else if (!handler.post(returnSlot)) {
                        Log.w("KairosCamera", "Camera GL thread already stopped")
                    }
                }
                return copiedSkinFrame(frame, slot.buffer.textureId, handler, converter, release)
            } catch (error: Throwable) {
                slot.busy = false
                throw error
            }
        }

        private fun finishClose() {
            // Example: close with one busy slot removes the free slots, but this returns early;
            // when that frame is released, returnSlot removes the last slot and this call frees
            // the converter and EGL.
            if (released || !cleanupStarted || slots.isNotEmpty()) return
            released = true
            cameraCleanup { converter.release() }
            cameraCleanup { egl.release() }
            thread.quitSafely()
        }

        override fun close() {
            if (disposed) return
            disposed = true
            val cleanup = Runnable {
                cleanupStarted = true
                // If the context cannot be made current, GL objects are not deleted; only their
                // references are dropped.
                val preparedEglContext = cameraCleanup { egl.makeCurrent() }
                if (!preparedEglContext) {
                    shader = null
                    normalizer = null
                    source = null
                    slots.removeAll { !it.busy }
                    finishClose()
                    return@Runnable
                }
                cameraCleanup { shader?.release() }
                cameraCleanup { normalizer?.release() }
                cameraCleanup { source?.release() }
                slots.filterNot { it.busy }.toList().forEach { slot ->
                    cameraCleanup { slot.buffer.release() }
                }
                shader = null
                normalizer = null
                source = null
                slots.removeAll { !it.busy }
                finishClose()
            }
            // Runs inline on the GL thread, otherwise posts so all GL teardown stays on that
            // thread.
            if (Looper.myLooper() == handler.looper) {
                cleanup.run()
            } else {
                handler.post(cleanup)
            }
        }

        /**
         * One output framebuffer; busy from the draw that fills it until the frame using it is
         * released.
         */
        private inner class Slot(val buffer: GlTextureFrameBuffer) {
            var busy = false
        }
    }
}

/**
 * Runs one cleanup step, logging a RuntimeException and returning false so later steps still run.
 */
fun cameraCleanup(action: () -> Unit): Boolean {
    return try {
        action()
        true
    } catch (error: RuntimeException) {
        Log.w("KairosCamera", "Camera resource cleanup failed", error)
        false
    }
}

/**
 * Wraps the rendered texture as an RGB texture buffer with identity transform, keeping the input's
 * size, rotation and timestamp; the handler and converter serve I420 conversion and release runs
 * when the buffer is freed.
 */
fun copiedSkinFrame(
    input: VideoFrame,
    textureId: Int,
    handler: Handler,
    converter: YuvConverter,
    release: Runnable,
): VideoFrame {
    val buffer = TextureBufferImpl(
        input.buffer.width,
        input.buffer.height,
        VideoFrame.TextureBuffer.Type.RGB,
        textureId,
        Matrix(),
        handler,
        converter,
        release,
    )
    return VideoFrame(buffer, input.rotation, input.timestampNs)
}
