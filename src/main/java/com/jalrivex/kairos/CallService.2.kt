package com.jalrivex.kairos

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import livekit.org.webrtc.VideoSink
import okhttp3.Call
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class CallService : Service() {
    companion object {
        var instance: CallService? = null
            private set
    }

    /**
     * Redirects are never followed. Each request must connect within 12 s, read within 18 s and
     * finish within 22 s overall.
     */
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(18, TimeUnit.SECONDS).callTimeout(22, TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * Event requests keep the shared client's pool and redirect policy, but callTimeout 0 removes
     * the 22-second overall cap so a long-lived stream can stay open. Only a 45-second silence
     * between reads ends it.
     */
    private val eventHttp = http.newBuilder().readTimeout(45, TimeUnit.SECONDS).callTimeout(0, TimeUnit.SECONDS).build()
    private val mediaLock = Mutex()
    private val controlLock = Mutex()
    var room: Room? = null
        private set
    private var roomBase = ""; private var stream = ""; private var connection = ""; private var selfId = ""; private var rejoin: JSONObject? = null
    private var eventJob: Job? = null; private var heartbeatJob: Job? = null; private var eventCall: Call? = null; private var mediaJob: Job? = null; private var speechJob: Job? = null; private var musicMode = false; private var ended = false; private var desiredCamera = false; private var desiredMic = false; private var cameraProcessor: CameraBlurProcessor? = null; private var cameraWindowHidden = false
    private var cameraBlur = false
    private var epoch = 0
    private var lastState: String? = null
    private var mediaLostSince: Long? = null
    private var microphoneRequested = false
    private var microphoneCapturePending = false
    private var microphoneIntentSequence = 0L
    private var pendingMicrophoneTrack: LocalAudioTrack? = null
    private var skipListenerSnapshot = false
    private var voiceWanted = false
    private var watchedCamera: VideoTrack? = null
    /**
     * Written from the video sink's thread and read elsewhere, so it is volatile.
     */
    @Volatile private var cameraFrameAt = 0L
    private var lastCameraRestart = 0L
    private var cameraRecoveryPending = false
    /**
     * elapsedRealtime is monotonic, so gaps between frames are not affected by wall-clock changes.
     */
    private val cameraWatch = VideoSink { cameraFrameAt = SystemClock.elapsedRealtime() }
    /**
     * This foreground type exists only from API 29.
     */
    private var foregroundTypes = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
    private var disconnectedSince: Long? = null
    private var audioTracks = 0
    private var wake: PowerManager.WakeLock? = null
    private var incomingVideo: RemoteVideoReceiver? = null
    private val pipExitScope = PipExitScope()
    private var speechSequence = 0L
    private var speechConnection = ""
    internal val hasActiveCall get() = instance === this && !ended && (room != null || roomBase.isNotEmpty() || eventJob?.isActive == true)
    internal val isClosing: Boolean get() = ended
    /**
     * Each call bumps the sequence, so any intent handed out earlier stops matching. Turning the
     * microphone off also clears desiredMic and mutes at once, without waiting for capture.
     */
    internal fun beginMicrophoneIntent(enabled: Boolean, expectedConnection: String): MicrophoneIntent {
        requireConnection(expectedConnection)
        microphoneRequested = enabled
        microphoneCapturePending = enabled
        if (!enabled) desiredMic = false
        microphoneIntentSequence += 1
        val intent = MicrophoneIntent(epoch, connection, microphoneIntentSequence, enabled)
        if (!enabled) {
            // Mute the published microphone right away when it is turned off.
            mutePublishedMicrophone()
            emitMedia()
        }
        return intent
    }
    /**
     * An intent stays valid only while the epoch, connection, sequence and requested state all
     * still match.
     */
    private fun currentMicrophoneIntent(intent: MicrophoneIntent): Boolean =
        current(intent.epoch) && connection == intent.connection &&
            microphoneIntentSequence == intent.sequence && microphoneRequested == intent.enabled
    internal fun requireMicrophoneIntent(intent: MicrophoneIntent) {
        check(currentMicrophoneIntent(intent)) { "Микрофон выключен или соединение изменилось." }
    }
    private fun mutePublishedMicrophone() {
        pendingMicrophoneTrack?.let { it.stop(); it.stopPrewarm() }
        room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.setMuted(true)
    }
    private fun invalidateMicrophoneIntent() {
        desiredMic = false
        microphoneRequested = false
        microphoneCapturePending = false
        microphoneIntentSequence += 1
        mutePublishedMicrophone()
    }
    internal fun cancelMicrophoneIntent(intent: MicrophoneIntent) {
        if (currentMicrophoneIntent(intent)) {
            invalidateMicrophoneIntent()
            emitMedia()
        }
    }
    val hasVideoCall get() = !ended && room != null && (desiredCamera || videos.isNotEmpty())
    /**
     * Main.immediate runs launched work inline when already on the main thread. SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val videos = LinkedHashMap<String, VideoItem>()
    private var audioRoute: CallAudioRoute? = null
    /**
     * An empty value never matches, even when connection is also empty, and nothing matches once
     * the call has ended.
     */
    fun requireConnection(value: String) { if (value.isEmpty() || value != connection || ended) error("Соединение изменилось. Дождитесь восстановления комнаты.") }
    fun matchesConnection(value: String) = value.isNotEmpty() && value == connection && !ended
    /**
     * The checks run twice: once now, and again on the main thread after launch, because the epoch
     * or connection can change before the coroutine runs. True means the close was queued, not
     * that it happened.
     */
    internal fun requestClose(expectedConnection: String): Boolean {
        if (instance !== this || !matchesConnection(expectedConnection)) return false
        val owner = epoch
        scope.launch {
            if (instance === this@CallService && epoch == owner && matchesConnection(expectedConnection)) closeCall(true)
        }
        return true
    }
    private val entryVolume = CallEntryVolume()
    internal val chatMediaVolume = ChatMediaVolume()
    private val personalBlocks = PersonalMediaBlocks()
    @Throws(InterruptedException::class, ExecutionException::class)
    fun setBlockedUsers(ids: JSONArray, revision: Long, expectedConnection: String): JSONObject {
        requireConnection(expectedConnection)
        personalBlocks.replace(PersonalMediaBlocks.parse(ids), revision)
        room?.let(personalBlocks::apply)
        emitMedia()
        return JSONObject()
    }
    @Throws(InterruptedException::class, ExecutionException::class)
    private fun receivePersonalBlocks(state: JSONObject) {
        // A state without blockedUserIds leaves the current blocks as they are. A missing revision
        // counts as 0.
        val ids = state.optJSONArray("blockedUserIds") ?: return
        personalBlocks.replace(
            PersonalMediaBlocks.parse(ids),
            PersonalMediaBlocks.revision(
                if (state.has("personalBlocksRevision")) state.opt("personalBlocksRevision") else 0
            ),
        )
        room?.let(personalBlocks::apply)
        emitMedia()
    }

    fun keepIncomingVideoSize(key: String, width: Int, height: Int) { incomingVideo?.keepSize(key, width, height) }
    fun restoreAudioRoute() { audioRoute?.restore() }

    override fun onCreate() {
        super.onCreate(); instance = this
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("call", "Разговор KAIROS", NotificationManager.IMPORTANCE_LOW))
        refreshForeground("Подключение к комнате…")
        // The lock is not reference counted, so repeated acquires need no matching releases. 10 *
        // 60 * 1000 = 600000 ms, a 10-minute timeout.
        wake = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KAIROS:call").also { it.isReferenceCounted = false; it.acquire(10 * 60 * 1000L) }
    }

    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>?) {
        MicrophoneTimings.dump(writer)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // END closes only when dispatchEnd declines and no room, room base or active event job
        // exists. The coroutine rechecks this against the same epoch.
        if (intent?.action == "END" && !dispatchEnd(intent) && room == null && roomBase.isEmpty() &&
            (eventJob == null || eventJob?.isActive != true)) {
            val owner = epoch
            scope.launch { if (instance === this@CallService && epoch == owner && room == null && roomBase.isEmpty() && (eventJob == null || eventJob?.isActive != true)) closeCall(false) }
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY
    }
    internal fun pipExitIntent(hostNonce: String): Intent? =
        if (!hasActiveCall) null else Intent(this, CallService::class.java)
            .setAction("END").setData(pipExitScope.data(epoch, hostNonce))
    /**
     * The intent must target this service and carry data scoped to the current epoch, so an exit
     * from an earlier call is rejected.
     */
    internal fun acceptsPipExit(intent: Intent) =
        hasActiveCall && intent.action == "END" &&
            intent.component == ComponentName(this, CallService::class.java) &&
            pipExitScope.matches(intent.data, epoch)
    /**
     * dispatchEnd runs only for an accepted intent.
     */
    internal fun exitFromPip(intent: Intent) = acceptsPipExit(intent) && dispatchEnd(intent)

}
