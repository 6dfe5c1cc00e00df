package com.jalrivex.kairos

import android.app.Service
import android.content.Intent
import android.os.PowerManager
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import org.json.JSONObject

class CallService : Service() {
    companion object {
        private var instance: CallService? = null
        fun getInstance(): CallService? = instance
    }

    data class MicrophoneIntent(
        val epoch: Int,
        val connection: String,
        val sequence: Long,
        val enabled: Boolean
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .callTimeout(22, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    private var roomBase = ""
    private var stream = ""
    private var connection = ""
    private var epoch = 0
    private var ended = false
    private var desiredMic = false
    private var desiredCamera = false
    private var cameraRecoveryPending = false
    private var cameraBlur = false
    private var microphoneRequested = false
    private var microphoneCapturePending = false
    private var voiceWanted = false
    private var rejoin: JSONObject? = null
    private var lastState: String? = null
    private var skipListenerSnapshot = false
    private var mediaLostSince: Long? = null
    private var eventJob: Job? = null
    private var eventCall: Call? = null
    private var heartbeatJob: Job? = null
    private var wake: PowerManager.WakeLock? = null
    private val entryVolume: CallEntryVolume
    private val chatMediaVolume: ChatMediaVolume
    private val personalBlocks: PersonalMediaBlocks

    // Resets all call state and media; when asked, tells the server that this connection left.
    // The job running this teardown is never cancelled by it.
    private suspend fun closeTransport(leaveServer: Boolean) {
        entryVolume.reset()
        chatMediaVolume.reset()
        // Captured before connection and roomBase are cleared below; the leave request needs both.
        val base = roomBase
        val connectionID = connection
        val service = coroutineContext[Job]
        // Bumped before any suspension, so anything holding the previous epoch no longer matches
        // the current one.
        epoch++
        eventCall?.cancel()
        // Teardown may run inside the event or heartbeat job; cancelling that job here would abort
        // the rest of this cleanup.
        if (eventJob != service) eventJob?.cancel()
        eventJob = null
        if (heartbeatJob != service) heartbeatJob?.cancel()
        heartbeatJob = null
        desiredMic = false
        microphoneRequested = false
        microphoneCapturePending = false
        desiredCamera = false
        cameraRecoveryPending = false
        cameraBlur = false
        voiceWanted = false
        rejoin = null
        skipListenerSnapshot = false
        mediaLostSince = null
        destroyMedia()
        personalBlocks.clear()
        connection = ""
        roomBase = ""
        lastState = null
        MainActivity.refreshScreenAwake()
        val leave = if (leaveServer && connectionID.isNotEmpty() && base.isNotEmpty()) runCatching {
            request("$base/leave", "POST", JSONObject().put("connection", connectionID))
        }.getOrNull() else null
        // NonCancellable lets the leave request go out even if the caller is cancelled; the
        // 3-second call timeout bounds that wait, and failures are ignored.
        if (leave != null) withContext(NonCancellable + Dispatchers.IO) {
            runCatching { http.newBuilder().callTimeout(3, TimeUnit.SECONDS).build().newCall(leave).execute().close() }
        }
    }

    suspend fun closeCall(send: Boolean) {
        if (ended) return
        val leftStream = stream
        val leftConnection = connection
        // Set before teardown, so repeated or re-entrant calls return at the guard above.
        ended = true
        MainActivity.refreshScreenAwake()
        try {
            closeTransport(send)
        } finally {
            wake?.takeIf { it.isHeld }?.release()
            wake = null
            // Skipped once onDestroy has cleared instance, so no "ended" event follows
            // destruction.
            if (instance === this) {
                emit(JSONObject().put("kind", "ended").put("closedStream", leftStream).put("closedConnection", leftConnection))
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onDestroy() {
        // Makes any later closeCall return immediately.
        ended = true
        // Cancelled before the scope, so a blocked event request is cut off rather than left
        // waiting.
        eventCall?.cancel()
        scope.cancel()
        destroyMedia()
        wake?.takeIf { it.isHeld }?.release()
        wake = null
        if (instance === this) instance = null
        MainActivity.refreshScreenAwake()
        super.onDestroy()
    }
}
