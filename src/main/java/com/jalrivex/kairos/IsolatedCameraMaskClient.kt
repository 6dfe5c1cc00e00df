/*
 * Runs camera frames through the bound CameraMaskService one at a time and hands each mask back as
 * a Play services Task. process admits a single pending frame, arms a timeout on the main handler,
 * and then either sends over an existing Messenger or binds the service. The frame's metadata
 * travels in a PROCESS message, while its pixels stream through a pipe from a one-thread executor.
 * Replies arrive on the main looper and are matched by client, request and connection generation
 * before the mask is unpacked. Failures go through recover, which aborts, tears the connection
 * down and retries at most once if enough time remains; otherwise the task fails.
 */
package com.jalrivex.kairos

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

internal class IsolatedCameraMaskClient(
    context: Context,
    private val main: Handler = Handler(Looper.getMainLooper()),
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : CameraMaskClient {
    private val context = context.applicationContext

    /**
     * Per-instance number taken from the shared counter and echoed in replies, so a reply
     * addressed to another client instance is ignored.
     */
    private val client = clients.incrementAndGet()

    /**
     * A single in-flight frame with its absolute deadline; apart from read and write, its fields
     * are changed only from main-handler code.
     */
    private class Pending(
        val id: Long,
        val frame: CameraPixels,
        val deadline: Long,
    ) {
        // Completed at most once, because every completion goes through trySetResult or
        // trySetException and later calls do nothing.
        val result = TaskCompletionSource<ForegroundMask>()
        // Generation of the connection the frame was last sent on; a reply must carry the same
        // value.
        var generation = 0L
        // Number of bind attempts; recover gives up once this reaches two.
        var attempts = 0
        // True once PROCESS went out, so abort only notifies the worker after a send has happened.
        var sent = false
        // Set while a rebind is scheduled; replies are dropped and recover is not re-entered until
        // bind runs again.
        var recovering = false
        // Volatile because close can clear these from the caller's thread.
        @Volatile var read: ParcelFileDescriptor? = null
        @Volatile var write: ParcelFileDescriptor? = null
        var timeout: Runnable? = null
    }

    /**
     * Each bind creates a new Connection tagged with its generation; every callback posts to main
     * and acts only if this is still the current connection, so late callbacks from a torn-down
     * binding are ignored.
     */
    private inner class Connection(
        val generation: Long,
    ) : ServiceConnection {
        var binder: IBinder? = null
        var death: IBinder.DeathRecipient? = null
        var registered = false

        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder,
        ) {
            main.post {
                if (!current(this)) return@post
                val task = currentPending() ?: return@post
                if (service == failedBinder) {
                    // The same binder as the failed worker means no fresh worker was started.
                    fail(
                        task,
                        IllegalStateException("Camera mask worker was not replaced"),
                    )
                    return@post
                }
                binder = service
                // Binder death is posted to the main handler, so it takes the same disconnected
                // path as the other callbacks.
                val recipient = IBinder.DeathRecipient {
                    main.post {
                        disconnected(this)
                    }
                }
                death = recipient
                try {
                    service.linkToDeath(recipient, 0)
                    endpoint = Messenger(service)
                    send(task)
                } catch (_: Exception) {
                    // A throw from linkToDeath or send is treated as a disconnection, which
                    // recovers the task.
                    disconnected(this)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            main.post {
                disconnected(this)
            }
        }

        override fun onBindingDied(name: ComponentName) {
            main.post {
                disconnected(this)
            }
        }

        override fun onNullBinding(name: ComponentName) {
            main.post {
                disconnected(this)
            }
        }
    }

    private val lock = Any()
    /**
     * One thread and one queue slot with AbortPolicy: execute throws RejectedExecutionException
     * when both are occupied, and send's catch turns that into recover.
     */
    private val io = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(1),
        ThreadFactory { runnable ->
            Thread(runnable, "JalriVexMaskPipe").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )
    private var pending: Pending? = null
    private var connection: Connection? = null
    private var failedBinder: IBinder? = null
    private var endpoint: Messenger? = null
    /**
     * Replies are handled on the main looper, so receive never runs at the same time as other
     * main-handler work.
     */
    private val replies = Messenger(Handler(main.looper) { receive(it) })
    private var sequence = 0L
    private var generation = 0L
    private var closed = false

    /**
     * All three current checks read under lock and return false or null after close.
     */
    private fun current(value: Connection) = synchronized(lock) {
        !closed && connection === value
    }

    private fun currentPending() = synchronized(lock) {
        if (closed) null else pending
    }

    private fun current(task: Pending) = synchronized(lock) {
        !closed && pending === task
    }

    /**
     * An invalid frame fails its own Task without touching client state, with the validation error
     * as the cause.
     */
    override fun process(frame: CameraPixels): Task<ForegroundMask> =
        runCatching { CameraMaskProtocol.validateFrame(frame) }.exceptionOrNull()?.let { error ->
            TaskCompletionSource<ForegroundMask>().also {
                it.setException(IllegalArgumentException("Invalid camera frame", error))
            }.task
        } ?: run {
            val task = synchronized(lock) {
                // Only one frame at a time; this return exits process with an already failed Task.
                if (closed || pending != null) {
                    return TaskCompletionSource<ForegroundMask>().also {
                        it.setException(
                            IllegalStateException(
                                if (closed) "Camera mask client closed"
                                else "Camera mask frame already pending",
                            ),
                        )
                    }.task
                }
                // Deadline is absolute: a clock of 10_000 gives 14_000.
                Pending(++sequence, frame, clock() + TIMEOUT_MS).also {
                    pending = it
                }
            }
            // The current check covers a close that happened between admission and this post.
            main.post {
                if (!current(task)) return@post
                val watchdog = Runnable {
                    if (current(task)) {
                        abort(task)
                        fail(task, TimeoutException("Camera mask processing timed out"))
                    }
                }
                // The watchdog counts from this post, while send and receive also check the
                // absolute deadline.
                main.postDelayed(watchdog, TIMEOUT_MS)
                task.timeout = watchdog
                // A connection left from an earlier frame is reused; otherwise a new bind starts.
                val existingEndpoint = endpoint
                if (existingEndpoint != null) {
                    send(task)
                } else {
                    bind(task)
                }
            }
            task.result.task
        }

    private fun bind(task: Pending) {
        if (!current(task)) return
        task.attempts += 1
        // Bumping the generation makes replies tagged for an older connection fail the match in
        // receive.
        val connectionGeneration = ++generation
        task.generation = connectionGeneration
        val value = Connection(connectionGeneration)
        connection = value
        try {
            value.registered = context.bindService(
                Intent(context, CameraMaskService::class.java),
                value,
                Context.BIND_AUTO_CREATE,
            )
            // When bindService returns false no callback will arrive, so recovery starts here.
            if (!value.registered) {
                recover(task, IllegalStateException("Camera mask worker could not bind"))
            }
        } catch (error: Exception) {
            recover(task, error)
        }
    }

    /**
     * The same triple goes into PROCESS and ABORT and is checked in receive.
     */
    private fun identity(task: Pending): Bundle = Bundle().apply {
        putLong(CameraMaskProtocol.CLIENT, client)
        putLong(CameraMaskProtocol.REQUEST, task.id)
        putLong(CameraMaskProtocol.GENERATION, task.generation)
    }

    private fun send(task: Pending) {
        if (!current(task)) return
        // Catches sends pushed past the deadline by rebinding.
        if (clock() >= task.deadline) {
            fail(task, TimeoutException("Camera mask processing timed out"))
            return
        }
        val activeEndpoint = endpoint ?: return
        // The reused-endpoint path counts as the first attempt, so recover still allows one
        // rebind.
        if (task.attempts == 0) task.attempts = 1
        val value = connection ?: return
        task.generation = value.generation
        val messageGeneration = task.generation
        try {
            // The read end goes to the worker inside the bundle; the write end is filled here.
            val pipe = ParcelFileDescriptor.createPipe()
            task.read = pipe[0]
            task.write = pipe[1]
            val message = Message.obtain(null, CameraMaskProtocol.PROCESS).apply {
                data = identity(task).apply {
                    putInt(CameraMaskProtocol.WIDTH, task.frame.width)
                    putInt(CameraMaskProtocol.HEIGHT, task.frame.height)
                    putInt(CameraMaskProtocol.ROTATION, task.frame.rotation)
                    putLong(CameraMaskProtocol.TIMESTAMP, task.frame.timestamp)
                    putParcelable(CameraMaskProtocol.INPUT, pipe[0])
                }
                replyTo = replies
            }
            activeEndpoint.send(message)
            task.sent = true
            // The local read end is no longer needed once the message is out.
            runCatching { pipe[0].close() }
            task.read = null
            // Pixels are written off the main thread; AutoCloseOutputStream closes the write end
            // when done, so the reader sees end of stream.
            io.execute {
                try {
                    ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use {
                        CameraMaskProtocol.writeFrame(task.frame, it)
                    }
                } catch (error: Exception) {
                    main.post {
                        // A write failure from an older attempt, whose generation no longer
                        // matches, does not disturb the current one.
                        if (current(task) && task.generation == messageGeneration) {
                            recover(task, error)
                        }
                    }
                } finally {
                    runCatching { pipe[1].close() }
                }
            }
        } catch (error: Exception) {
            // Covers createPipe, Messenger.send and a rejected execute.
            recover(task, error)
        }
    }

    /**
     * Always returns true, so the Handler treats every message as consumed whatever the outcome.
     */
    private fun receive(message: Message): Boolean {
        // Messages from any other uid are ignored.
        if (message.sendingUid != Process.myUid()) return true
        if (message.what != CameraMaskProtocol.RESULT &&
            message.what != CameraMaskProtocol.ERROR
        ) {
            return true
        }
        val task = currentPending() ?: return true
        val data = message.data
        if (task.recovering) return true
        // For example, a generation 1 reply arriving after a rebind to generation 2 is dropped.
        if (data.getLong(CameraMaskProtocol.CLIENT) != client ||
            data.getLong(CameraMaskProtocol.REQUEST) != task.id ||
            data.getLong(CameraMaskProtocol.GENERATION) != task.generation
        ) {
            return true
        }
        // A reply past the deadline is not delivered; the worker is told to abort and the task
        // times out.
        if (clock() >= task.deadline) {
            abort(task)
            fail(task, TimeoutException("Camera mask processing timed out"))
            return true
        }
        // A worker ERROR is retried the same way as a disconnection.
        if (message.what == CameraMaskProtocol.ERROR) {
            recover(task, IllegalStateException("Camera mask worker failed"))
            return true
        }
        try {
            val mask = CameraMaskProtocol.unpackMask(
                data.getInt(CameraMaskProtocol.WIDTH),
                data.getInt(CameraMaskProtocol.HEIGHT),
                data.getByteArray(CameraMaskProtocol.MASK)
                    ?: error("Missing camera mask"),
            )
            // The client may have been closed from another thread while unpacking.
            if (!current(task)) return true
            // Pending is cleared before the result is set, so the next process call is admitted.
            finish(task)
            task.result.trySetResult(mask)
        } catch (error: Exception) {
            recover(task, error)
        }
        return true
    }

    /**
     * Only the current connection counts; with no pending task the connection is simply dropped.
     */
    private fun disconnected(value: Connection) {
        if (!current(value)) return
        val task = currentPending()
        if (task != null) {
            recover(task, IllegalStateException("Camera mask worker disconnected"))
        } else {
            teardown(removeTask = true)
        }
    }

    /**
     * Send failures are ignored; abort runs before teardown because teardown clears endpoint.
     */
    private fun abort(task: Pending) {
        if (!task.sent) return
        runCatching {
            endpoint?.send(Message.obtain(null, CameraMaskProtocol.ABORT).apply {
                data = identity(task)
            })
        }
    }

    /**
     * Tears everything down first, so a retry always binds from scratch under a new generation.
     */
    private fun recover(task: Pending, error: Exception) {
        if (!current(task) || task.recovering) return
        task.recovering = true
        abort(task)
        task.sent = false
        closePipes(task)
        teardown(removeTask = true)
        // With a deadline of 4_000, a failure at 2_500 after one attempt leaves 1_500, so it
        // retries; a failure at 3_000 leaves 1_000 and fails.
        if (task.attempts >= 2 || task.deadline - clock() <= MIN_RETRY_MS) {
            fail(task, error)
            return
        }
        // The rebind runs 120 ms later, unless the task finished or the client closed in between.
        main.postDelayed({
            if (!current(task)) return@postDelayed
            task.recovering = false
            bind(task)
        }, 120L)
    }

    /**
     * Does not complete the result; its callers set it.
     */
    private fun finish(task: Pending) {
        task.timeout?.let(main::removeCallbacks)
        closePipes(task)
        synchronized(lock) {
            if (pending === task) pending = null
        }
    }

    /**
     * The connection is dropped as well, so the next frame binds afresh.
     */
    private fun fail(task: Pending, error: Exception) {
        if (!current(task)) return
        finish(task)
        teardown(removeTask = true)
        task.result.trySetException(error)
    }

    private fun closePipes(task: Pending) {
        runCatching { task.read?.close() }
        runCatching { task.write?.close() }
        task.read = null
        task.write = null
    }

    /**
     * Unbinds and stops the service; removeTask decides whether the old binder is remembered as
     * failed.
     */
    private fun teardown(removeTask: Boolean) {
        val value = connection
        connection = null
        endpoint = null
        val token = value?.binder
        // onServiceConnected fails the task if the next bind yields this same binder.
        if (removeTask && token != null) failedBinder = token
        if (value != null) {
            value.death?.let { runCatching { token?.unlinkToDeath(it, 0) } }
            if (value.registered) {
                value.registered = false
                runCatching { context.unbindService(value) }
            }
        }
        runCatching {
            context.stopService(Intent(context, CameraMaskService::class.java))
        }
    }

    /**
     * Callable from any thread: the result is cancelled and the pipes are closed at once, while
     * abort, teardown and executor shutdown are posted to main, where that state lives.
     */
    override fun close() {
        val task = synchronized(lock) {
            if (closed) return
            closed = true
            pending.also { pending = null }
        }
        task?.result?.trySetException(CancellationException("Camera mask client closed"))
        task?.let(::closePipes)
        main.post {
            task?.let {
                it.timeout?.let(main::removeCallbacks)
                abort(it)
                closePipes(it)
            }
            teardown(removeTask = false)
            io.shutdownNow()
        }
    }

    companion object {
        private val clients = AtomicLong()
        /**
         * TIMEOUT_MS is the whole per-frame budget; MIN_RETRY_MS is the least remaining time for
         * which a retry is attempted.
         */
        private const val TIMEOUT_MS = 4_000L
        private const val MIN_RETRY_MS = 1_200L
    }
}
