/*
 * Runs a bound service that takes frame requests through a Messenger on the main looper, reads
 * each frame from a passed descriptor on one worker thread, segments it with a lazily created
 * backend and replies with a packed mask or an error. The main thread and the worker share state.
 * busy lets only one request run at a time. client, request and generation identify the active
 * request so that stale completions and aborts are ignored. Any error marks the service failed for
 * good and stops it. An ABORT for the active request may end the whole process if the request is
 * still busy 50 ms later.
 */
package com.jalrivex.kairos

import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CameraMaskService : Service() {
    /**
     * One thread and a one-slot queue with AbortPolicy, so execute throws when the thread and the
     * slot are both taken; the catch in receive handles that case.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(1),
        { Thread(it, "JalriVexMaskWorker").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    /**
     * Created and closed only inside worker tasks, on the first frame that reads successfully.
     */
    private var backend: CameraMaskBackend? = null
    /**
     * Identity of the last accepted request, read and written only on the main thread; it stays 0
     * until the first PROCESS is accepted.
     */
    private var client = 0L
    private var request = 0L
    private var generation = 0L
    /**
     * Set when receive accepts a request and cleared when the worker's completion runs on the main
     * thread with a matching identity.
     */
    private val busy = AtomicBoolean(false)
    @Volatile private var closed = false
    /**
     * Never reset, so after any failure every later PROCESS request gets an error reply.
     */
    @Volatile private var failed = false
    /**
     * Kept so that ABORT and onDestroy can close the descriptor the worker is reading.
     */
    private var currentInput: ParcelFileDescriptor? = null
    private var effectsProcess = false
    private val main = Handler(Looper.getMainLooper())
    private val messenger = Messenger(Handler(Looper.getMainLooper(), this::receive))

    /**
     * On P and later it asks the runtime directly; earlier versions scan the running app processes
     * for this pid and return null if none matches.
     */
    private fun processName(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            getSystemService(ActivityManager::class.java)?.runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }
                ?.processName
        }

    override fun onCreate() {
        super.onCreate()
        // Masks run only in the process named packageName:camera_effects; anywhere else the
        // service fails every request and stops.
        effectsProcess = mayResetProcess(packageName, processName(), Process.myPid())
        if (!effectsProcess) {
            failed = true
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    /**
     * Copies only the three identity longs so the client can match replies; a missing key becomes
     * 0.
     */
    private fun Bundle.identity() =
        Bundle().also {
            it.putLong(CameraMaskProtocol.CLIENT, getLong(CameraMaskProtocol.CLIENT))
            it.putLong(CameraMaskProtocol.REQUEST, getLong(CameraMaskProtocol.REQUEST))
            it.putLong(CameraMaskProtocol.GENERATION, getLong(CameraMaskProtocol.GENERATION))
        }

    @Suppress("DEPRECATION")
    private fun Bundle.input(): ParcelFileDescriptor? {
        // The class loader is set before the parcelable is read from the bundle.
        classLoader = ParcelFileDescriptor::class.java.classLoader
        return getParcelable(CameraMaskProtocol.INPUT)
    }

    /**
     * A null reply is ignored, and send failures such as a dead client are swallowed.
     */
    private fun sendError(reply: Messenger?, frame: Bundle, reason: String) {
        reply ?: return
        runCatching {
            reply.send(Message.obtain(null, CameraMaskProtocol.ERROR).apply {
                data = frame.identity().apply { putString(CameraMaskProtocol.FAILURE, reason) }
            })
        }
    }

    private fun receive(message: Message): Boolean {
        val data = message.data
        // Messages from any other uid are dropped, but an attached descriptor is still closed.
        if (message.sendingUid != Process.myUid()) {
            runCatching { data.input()?.close() }
            return true
        }
        if (message.what == CameraMaskProtocol.ABORT) {
            val fatalClient = data.getLong(CameraMaskProtocol.CLIENT)
            // Only an abort that matches all three ids of the last accepted request has any
            // effect.
            if (fatalClient != client || data.getLong(CameraMaskProtocol.REQUEST) != request ||
                data.getLong(CameraMaskProtocol.GENERATION) != generation) return true
            failed = true
            runCatching { currentInput?.close() }
            currentInput = null
            stopSelf()
            // Captured now so the delayed check can tell whether the identity changed in the
            // meantime.
            val fatalRequest = request
            val fatalGeneration = generation
            // Kill the effects process if the stuck request is still running shortly after.
            main.postDelayed({
                // busy still being set means the worker's completion for this request has not yet
                // run; the process check is repeated before the kill.
                if (busy.get() && failed && client == fatalClient && request == fatalRequest &&
                    generation == fatalGeneration && effectsProcess &&
                    mayResetProcess(packageName, processName(), Process.myPid())
                ) Process.killProcess(Process.myPid())
            }, 50L)
            return true
        }
        if (message.what != CameraMaskProtocol.PROCESS) return true

        // A failure while unparcelling counts as a missing input.
        val input = runCatching { data.input() }.getOrNull()
        val reply = message.replyTo
        // Zero or negative ids are rejected, so 0 never names an accepted request.
        if (closed || failed || input == null || reply == null ||
            data.getLong(CameraMaskProtocol.CLIENT) <= 0 || data.getLong(CameraMaskProtocol.REQUEST) <= 0 ||
            data.getLong(CameraMaskProtocol.GENERATION) <= 0
        ) {
            runCatching { input?.close() }
            sendError(reply, data, "Camera mask worker unavailable")
            return true
        }
        // Atomic flip from false to true; a second request while one is in flight is answered
        // busy, and its descriptor is closed.
        if (!busy.compareAndSet(false, true)) {
            runCatching { input.close() }
            sendError(reply, data, "Camera mask worker busy")
            return true
        }
        // Stored before execute, so an ABORT that arrives right afterwards can match.
        client = data.getLong(CameraMaskProtocol.CLIENT)
        request = data.getLong(CameraMaskProtocol.REQUEST)
        generation = data.getLong(CameraMaskProtocol.GENERATION)
        val activeClient = client
        val activeRequest = request
        val activeGeneration = generation
        currentInput = input
        try {
            worker.execute {
                var mask: Bundle? = null
                var fatal = false
                try {
                    // use closes the stream and its descriptor; the later close in finally is
                    // wrapped in runCatching, so closing twice does no harm.
                    val pixels = ParcelFileDescriptor.AutoCloseInputStream(input).use {
                        CameraMaskProtocol.readFrame(
                            it,
                            data.getInt(CameraMaskProtocol.WIDTH),
                            data.getInt(CameraMaskProtocol.HEIGHT),
                            data.getInt(CameraMaskProtocol.ROTATION),
                            data.getLong(CameraMaskProtocol.TIMESTAMP),
                        )
                    }
                    // Checked again after the read, so an abort or destroy during the read skips
                    // segmentation and takes the fatal path.
                    check(!closed && !failed) { "Camera mask worker closed" }
                    val activeBackend = backend ?: MediaPipeMaskBackend(applicationContext).also {
                        backend = it
                    }
                    val result = activeBackend.segment(pixels)
                    mask = CameraMaskProtocol.packMask(result)
                        .let { confidence -> data.identity().apply {
                            putInt(CameraMaskProtocol.WIDTH, result.width)
                            putInt(CameraMaskProtocol.HEIGHT, result.height)
                            putByteArray(CameraMaskProtocol.MASK, confidence)
                        } }
                } catch (e: Exception) {
                    Log.w("JalriVexCameraEffects", "Mask processing failed", e)
                    // Any exception, including the closed check above, marks the service failed
                    // for good.
                    failed = true
                    fatal = true
                } finally {
                    runCatching { input.close() }
                    // Completion is posted back to the main thread, where the identity fields
                    // live.
                    main.post {
                        // If the identity changed, the completion returns without clearing busy or
                        // replying.
                        if (client != activeClient || request != activeRequest ||
                            generation != activeGeneration
                        ) return@post
                        currentInput = null
                        busy.set(false)
                        // After onDestroy nothing is sent.
                        if (closed) return@post
                        if (fatal) {
                            sendError(reply, data, "Camera mask processing failed")
                            stopSelf()
                        } else if (!failed && mask != null) runCatching {
                            reply.send(Message.obtain(null, CameraMaskProtocol.RESULT).apply { this.data = mask })
                        }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            // execute rejected the task: busy is undone, the descriptor is closed and the service
            // fails.
            busy.set(false)
            runCatching { input.close() }
            currentInput = null
            failed = true
            sendError(reply, data, "Camera mask worker unavailable")
            stopSelf()
            return true
        }
    }

    override fun onDestroy() {
        // Set first so the running worker's check and its completion both skip their work.
        closed = true
        runCatching { currentInput?.close() }
        currentInput = null
        if (!worker.isShutdown) {
            // The backend close is queued on the worker, so it runs after any segmentation in
            // flight; if it is rejected, runCatching swallows the error.
            runCatching { worker.execute {
                runCatching { backend?.close() }
                backend = null
            } }
            // Queued tasks still run, but no new ones are accepted.
            worker.shutdown()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Needs a non-blank package, an exact process name and a positive pid; for example,
         * package a.b passes in a.b:camera_effects and fails in a.b.
         */
        fun mayResetProcess(packageName: String, processName: String?, pid: Int) =
            packageName.isNotBlank() && processName == "$packageName:camera_effects" && pid > 0
    }
}
