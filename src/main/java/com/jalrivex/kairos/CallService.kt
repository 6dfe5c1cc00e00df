/*
 * Runs one call as an Android foreground service: it follows the room's server event stream, sends
 * a heartbeat, connects a LiveKit room for voice and video, and drives the local microphone and
 * camera on requests from the page. attachEvents starts eventsLoop and the heartbeat; eventsLoop
 * hands each stream call to runEventsLoop, and receiveEvent reacts to named events tagged with an
 * epoch. connectVoice builds the room, whose events arrive in receiveMedia, and every change goes
 * back to the page through emitMedia and MainActivity.emit. The epoch counter and the connection
 * id tag each session: long coroutines and slow requests capture them and drop their work once
 * current() or the connection check fails. controlLock serializes microphone and camera changes
 * and mediaLock serializes room creation; where both are held, controlLock is taken first, and
 * closeCall tears everything down through closeTransport.
 */
package com.jalrivex.kairos

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.applyOptions
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import java.io.FileDescriptor
import java.io.IOException
import java.io.PrintWriter
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import livekit.org.webrtc.VideoSink
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * True when the key holds boolean true or the number 1, so permission flags sent in either form
 * are accepted; a missing or null key counts as not allowed.
 */
private fun JSONObject.allowed(key: String) = optBoolean(key, false) || opt(key) == 1

/**
 * Times a suspending step on the monotonic elapsedRealtime clock and records the duration under
 * the stage name even when the step throws or is cancelled, because the record sits in finally;
 * the step's result or exception passes through unchanged.
 */
suspend fun <T> measureMicrophoneStage(stage: String, operation: suspend () -> T): T {
    val startedAt = SystemClock.elapsedRealtime()
    return try {
        operation()
    } finally {
        MicrophoneTimings.record(stage, SystemClock.elapsedRealtime() - startedAt)
    }
}

/**
 * Only one live instance is expected: onCreate publishes itself as instance, and most entry points
 * refuse to act when instance is another object or ended is set.
 */
class CallService : Service() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
         * late onDestroy of an old service cannot clear a newer one.
         */
        var instance: CallService? = null
            private set
        // Told whenever instance changes; MainActivity.awaitCallService waits on it.
        var onStateChanged: (() -> Unit)? = null
    }

    /**
     * Client for room API calls: 12 s to connect, 18 s between reads, 22 s for the whole call.
     * Redirects are not followed, so a 3xx comes back as a response that api() treats as
     * unsuccessful and turns into ApiFailure.
     */
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(18, TimeUnit.SECONDS).callTimeout(22, TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * Event-stream client derived from the same settings: a call timeout of 0 removes the total
     * limit so the stream can stay open, while the 45 s read timeout ends a stream that sends
     * nothing for that long and sends eventsLoop into its retry path.
     */
    private val eventHttp = http.newBuilder().readTimeout(45, TimeUnit.SECONDS).callTimeout(0, TimeUnit.SECONDS).build()
    /**
     * Held across connectVoice so only one room is built at a time. Mutex is not reentrant, so
     * code holding either lock must not call an entry point that takes the same lock again.
     */
    private val mediaLock = Mutex()
    /**
     * Serializes microphone and camera changes (setMic, setCamera, hiding, blur changes, processor
     * failure and stall repair), so each one sees the state left by the previous one.
     */
    private val controlLock = Mutex()
    /**
     * Assigned in connectVoice before connect() and set back to null first thing in destroyMedia,
     * so checks like room === created tell a running coroutine whether its room is still the live
     * one.
     */
    var room: Room? = null
        private set
    /**
     * roomBase is the room API address and is empty while no room is attached; connection is the
     * server's id for this session and stays empty until a connected event arrives; rejoin keeps
     * the stage, mic and camera wishes saved by entry-denied until the next connected event
     * restores them.
     */
    private var roomBase = ""; private var stream = ""; private var connection = ""; private var selfId = ""; private var rejoin: JSONObject? = null
    /**
     * desiredCamera and desiredMic record what the user asked for, apart from what is actually
     * published; the jobs are the coroutines of the current session, and eventCall is the open
     * stream request, cancelled to force a reconnect.
     */
    private var eventJob: Job? = null; private var heartbeatJob: Job? = null; private var eventCall: Call? = null; private var mediaJob: Job? = null; private var speechJob: Job? = null; private var musicMode = false; private var ended = false; private var desiredCamera = false; private var desiredMic = false; private var cameraProcessor: CameraBlurProcessor? = null; private var cameraWindowHidden = false
    private var cameraBlur = false
    /**
     * Session counter, raised by attachEvents and by every closeTransport. Coroutines capture it
     * at start and current() compares it, so work from an older session stops or discards its
     * result once the counter moves.
     */
    private var epoch = 0
    /**
     * Raw JSON of the last state event or restored state, replayed to a page that resumes the
     * stream; cleared whenever the session changes.
     */
    private var lastState: String? = null
    /**
     * When the heartbeat first saw the voice room disconnected while voice was wanted; null
     * otherwise.
     */
    private var mediaLostSince: Long? = null
    /**
     * microphoneRequested is the on/off flag of the latest intent; microphoneCapturePending stays
     * true from an enable request until enableMic finishes or the intent is dropped, and
     * restoreMedia leaves the microphone alone while it is set; microphoneIntentSequence grows
     * with every new or dropped intent and makes older intents stale.
     */
    private var microphoneRequested = false
    private var microphoneCapturePending = false
    private var microphoneIntentSequence = 0L
    /**
     * Audio track that enableMicrophoneTrack is still prewarming or publishing, kept here so
     * mutePublishedMicrophone and destroyMedia can stop it before a publication exists.
     */
    private var pendingMicrophoneTrack: LocalAudioTrack? = null
    /**
     * Set while restoring after a rejoin so the next state event is dropped, since the restored
     * state is then sent to the page directly.
     */
    private var skipListenerSnapshot = false
    /**
     * Set by connectVoice and cleared only by closeTransport; the heartbeat reconnects the room
     * only while it is set.
     */
    private var voiceWanted = false
    private var watchedCamera: VideoTrack? = null
    @Volatile private var cameraFrameAt = 0L
    /**
     * When the last camera restart began, used to keep restarts more than 15 s apart.
     */
    private var lastCameraRestart = 0L
    /**
     * Set when the camera is still wanted but its track must be rebuilt, such as after a processor
     * failure, a failed recovery or while the window is hidden; emitMedia and captureMatches
     * report the camera off while it is set.
     */
    private var cameraRecoveryPending = false
    private val cameraWatch = VideoSink { cameraFrameAt = SystemClock.elapsedRealtime() }
    /**
     * Foreground service types passed on every refreshForeground: media playback on Android Q and
     * later, with camera and microphone added by allowCapture; nothing here removes them.
     */
    private var foregroundTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
    /**
     * Start of the current event-stream outage; cleared only when a connected event arrives, so
     * the retry window spans every failed attempt in between.
     */
    private var disconnectedSince: Long? = null
    /**
     * Count of subscribed, unmuted remote audio tracks from unblocked participants, recomputed by
     * emitMedia.
     */
    private var audioTracks = 0
    /**
     * Partial wake lock held during the call, with a 10 minute timeout that the heartbeat extends.
     */
    private var wake: PowerManager.WakeLock? = null
    private var incomingVideo: RemoteVideoReceiver? = null
    /**
     * Builds and checks the data URI of picture-in-picture exit intents against the current epoch.
     */
    private val pipExitScope = PipExitScope()
    /**
     * Sequence number sent with speech-activity reports; restarts at 0 when speechConnection shows
     * a new connection.
     */
    private var speechSequence = 0L
    private var speechConnection = ""
    /**
     * True only for the published instance of an unfinished call that has a room, an attached room
     * address or a live event stream.
     */
    internal val hasActiveCall get() = instance === this && !ended && (room != null || roomBase.isNotEmpty() || eventJob?.isActive == true)
    internal val isClosing: Boolean get() = ended
    /**
     * Records a new microphone wish and returns the intent that later steps must still match. Each
     * call bumps the sequence, so an earlier intent goes stale: with sequence 4, enabling returns
     * sequence 5; a following disable moves it to 6, and the waiting enable then fails
     * requireMicrophoneIntent. Turning off also clears desiredMic and mutes at once, without
     * waiting for controlLock.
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
     * An intent is current only if the session, connection, sequence and requested on/off state
     * all still match.
     */
    private fun currentMicrophoneIntent(intent: MicrophoneIntent): Boolean =
        current(intent.epoch) && connection == intent.connection &&
            microphoneIntentSequence == intent.sequence && microphoneRequested == intent.enabled
    /**
     * Throws IllegalStateException once the intent has gone stale; enableMic calls it after every
     * suspending step.
     */
    internal fun requireMicrophoneIntent(intent: MicrophoneIntent) {
        check(currentMicrophoneIntent(intent)) { "Микрофон выключен или соединение изменилось." }
    }
    /**
     * Stops a track still being prepared and mutes the published microphone; the publication stays
     * in place, so a later enable can just unmute it.
     */
    private fun mutePublishedMicrophone() {
        pendingMicrophoneTrack?.let { it.stop(); it.stopPrewarm() }
        room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.muted = true
    }
    /**
     * Drops any microphone wish and bumps the sequence so every outstanding intent goes stale,
     * then mutes right away.
     */
    private fun invalidateMicrophoneIntent() {
        desiredMic = false
        microphoneRequested = false
        microphoneCapturePending = false
        microphoneIntentSequence += 1
        mutePublishedMicrophone()
    }
    /**
     * Only the still-current intent can cancel; a stale cancel does nothing, so it cannot undo a
     * newer request.
     */
    internal fun cancelMicrophoneIntent(intent: MicrophoneIntent) {
        if (currentMicrophoneIntent(intent)) {
            invalidateMicrophoneIntent()
            emitMedia()
        }
    }
    /**
     * True while a room exists and either the camera is wanted or any video tile is known.
     */
    val hasVideoCall get() = !ended && room != null && (desiredCamera || videos.isNotEmpty())
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate starts
     * launched work at once when already on the main thread, and code here resumes on the main
     * thread after each withContext(Dispatchers.IO).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Video tiles keyed by track sid; insertion order is the order of the arrays emitMedia sends.
     */
    val videos = LinkedHashMap<String, VideoItem>()
    /**
     * Created only when the room exposes an audio switch handler.
     */
    private var audioRoute: CallAudioRoute? = null
    /**
     * Throws when the caller's connection id is empty, differs from the current one or the call
     * has ended; an empty id never passes, even before a connection exists.
     */
    fun requireConnection(value: String) { if (value.isEmpty() || value != connection || ended) kotlin.error("Соединение изменилось. Дождитесь восстановления комнаты.") }
    fun matchesConnection(value: String) = value.isNotEmpty() && value == connection && !ended
    /**
     * Returns whether the close was scheduled. The launched coroutine repeats the checks because
     * the epoch or connection may have moved before it runs, and closeCall(true) tells the server
     * this connection left.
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
    /**
     * Replaces the personal block list with the given ids and revision, applies it to the live
     * room and publishes the new media state; the reply is an empty object.
     */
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

    /**
     * Publishes the instance, creates the low-importance call channel and enters the foreground
     * before taking a wake lock that is not reference-counted, so each later acquire only restarts
     * its 10 minute timeout and a single release frees it.
     */
    override fun onCreate() {
        super.onCreate(); instance = this
        onStateChanged?.invoke()
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("call", "Разговор KAIROS", NotificationManager.IMPORTANCE_LOW))
        refreshForeground("Подключение к комнате…")
        wake = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KAIROS:call").also { it.setReferenceCounted(false); it.acquire(10 * 60 * 1000L) }
    }

    /**
     * dumpsys output for this service is only the recorded microphone timings.
     */
    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>?) {
        MicrophoneTimings.dump(writer)
    }

    /**
     * Only END is handled. dispatchEnd closes the call for a plain END or a matching
     * picture-in-picture one; a picture-in-picture END that no longer matches cannot end a live
     * call, but when no room, address or live stream exists the idle service is still closed.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "END" && !dispatchEnd(intent) && room == null && roomBase.isEmpty() &&
            (eventJob == null || eventJob?.isActive != true)) {
            val owner = epoch
            scope.launch { if (instance === this@CallService && epoch == owner && room == null && roomBase.isEmpty() && (eventJob == null || eventJob?.isActive != true)) closeCall(false) }
        }
        return START_NOT_STICKY
    }
    /**
     * Returns null while no call is active; otherwise an explicit END intent whose data ties it to
     * the current epoch and the host nonce.
     */
    internal fun pipExitIntent(hostNonce: String): Intent? =
        if (!hasActiveCall) null else Intent(this, CallService::class.java)
            .setAction("END").setData(pipExitScope.data(epoch, hostNonce))
    /**
     * Accepts only an END aimed at this exact service component whose data matches the current
     * epoch, so an exit intent from an earlier session is rejected.
     */
    internal fun acceptsPipExit(intent: Intent) =
        hasActiveCall && intent.action == "END" &&
            intent.component == ComponentName(this, CallService::class.java) &&
            pipExitScope.matches(intent.data, epoch)
    internal fun exitFromPip(intent: Intent) = acceptsPipExit(intent) && dispatchEnd(intent)

    /**
     * Returns false only for a scoped intent that does not match. Everything is checked again
     * inside the coroutine because the epoch may change before it runs; the picture-in-picture
     * window is finished before the call closes with a leave request.
     */
    private fun dispatchEnd(intent: Intent): Boolean {
        // An END intent carrying data belongs to a picture-in-picture exit and must still match it.
        val scoped = intent.data != null
        if (scoped && !acceptsPipExit(intent)) return false
        val eventEpoch = epoch
        scope.launch {
            if (instance !== this@CallService || ended || epoch != eventEpoch || scoped && !acceptsPipExit(intent)) return@launch
            if (scoped) MainActivity.finishExitedPip(this@CallService)
            closeCall(send = true)
        }
        return true
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the task from Recents ends the call.
        scope.launch { closeCall(send = true) }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Reposts the ongoing notification under id 71, so each call replaces the previous one and
     * also reapplies foregroundTypes. Both PendingIntents are immutable, and the end action sends
     * a plain END to this service.
     */
    private fun refreshForeground(text: String = "Разговор продолжается при сворачивании") {
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val end = PendingIntent.getService(this, 2, Intent(this, CallService::class.java).setAction("END"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = NotificationCompat.Builder(this, "call")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("KAIROS · разговор")
            .setContentText(text)
            .setContentIntent(open)
            // Ongoing while the conversation is active, and silent on updates.
            .setOngoing(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text. Чтобы отключить микрофон и камеру, нажмите «Завершить разговор»."))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Завершить разговор", end)
            .build()
        ServiceCompat.startForeground(this, 71, note, foregroundTypes)
    }

    /**
     * Gate before capture starts: the app must be visible and hold the runtime permission,
     * otherwise IllegalStateException. On Android R and later the matching foreground type is
     * added and the notification reposted, so the service may capture while in the background.
     */
    fun allowCapture(camera: Boolean) {
        // Capture can only be enabled while the Activity is visible.
        if (!MainActivity.visible) kotlin.error("Откройте KAIROS, чтобы включить устройство.")
        val permission = if (camera) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) kotlin.error("Доступ к устройству не разрешён.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            foregroundTypes =
                if (camera) foregroundTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                else foregroundTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        refreshForeground()
    }

    /**
     * Re-checks with the room that this seat may still use the camera or
     * microphone. Permission alone never authorises capture.
     */
    suspend fun requireCaptureAuthority(camera: Boolean, expectedConnection: String) {
        // The connection and epoch are checked again after the request because they may change
        // while it runs; a balcony seat or a missing can_camera or can_speak throws with the
        // matching message.
        requireConnection(expectedConnection)
        val ownEpoch = epoch
        val state = api("", JSONObject(), method = "GET")
        requireConnection(expectedConnection)
        if (!current(ownEpoch)) kotlin.error("Соединение изменилось. Дождитесь восстановления комнаты.")
        val me = state.optJSONObject("me") ?: kotlin.error("Не удалось проверить разрешение комнаты.")
        val ownSeatOnBalcony = me.optBoolean("onBalcony")
        val allowed = if (camera) me.allowed("can_camera") else me.allowed("can_speak")
        if (ownSeatOnBalcony || !allowed) {
            kotlin.error(
                if (camera) "Ведущий отключил вашу камеру."
                else "Ведущий отключил ваш микрофон.",
            )
        }
    }

    fun cancelCapturePermissionIntent(camera: Boolean) {
        // A cancelled permission sheet drops the matching capture intent.
        if (camera) {
            desiredCamera = false
            cameraRecoveryPending = false
        } else {
            // For the microphone this also bumps the sequence, so a pending enableMic fails its
            // next intent check.
            invalidateMicrophoneIntent()
        }
    }

    /**
     * Every message to the page goes through MainActivity.emit.
     */
    private fun emit(value: JSONObject) = MainActivity.emit(value)

    /**
     * Wraps a server event for the page's attached stream; dropped while no stream id is set.
     */
    private fun event(name: String, data: String, eventId: String = "") {
        if (stream.isEmpty()) return
        emit(JSONObject().put("stream", stream).put("name", name).put("data", data).put("lastEventId", eventId))
    }

    /**
     * Sends an error message to the page and returns; it does not throw. Inside this class a bare
     * error(...) resolves to this method, which is why code that must throw writes kotlin.error.
     */
    private fun error(message: String) = emit(JSONObject().put("kind", "error").put("message", message))

    /**
     * Builds a request to a CallPolicy-approved URL, otherwise IllegalArgumentException, carrying
     * the WebView cookies for the origin. Only POST gets a JSON body, an empty object when none is
     * given; any other method string produces a GET.
     */
    private fun request(url: String, method: String = "GET", body: JSONObject? = null): Request {
        require(CallPolicy.trusted(url))
        val outbound =
            Request.Builder()
                .url(url)
                .header("Origin", CallPolicy.ORIGIN)
                .header("User-Agent", "Example-KAIROS-Android/0.1")
        CookieManager.getInstance().getCookie(CallPolicy.ORIGIN)?.let { outbound.header("Cookie", it) }
        if (method == "POST") outbound.post((body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        return outbound.build()
    }

    /**
     * Calls the room API on the IO dispatcher. roomBase and connection are read before the switch,
     * so a request keeps the session it started in. POST payloads get the connection id added,
     * changing the passed object. A body that is not JSON becomes an empty object; a non-2xx
     * status throws ApiFailure with the status and the error field, else message, else a generic
     * text; network errors surface as IOException.
     */
    private suspend fun api(action: String, payload: JSONObject = JSONObject(), method: String = "POST"): JSONObject {
        val base = roomBase
        val expectedConnection = connection
        if (base.isEmpty()) kotlin.error("Сначала войдите в комнату.")
        if (method == "POST") payload.put("connection", expectedConnection)
        return withContext(Dispatchers.IO) {
            val outbound = request(if (action.isEmpty()) base else "$base/$action", method, payload)
            http.newCall(outbound).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) {
                    throw ApiFailure(
                        response.code,
                        json.optString("error", json.optString("message", "Соединение временно недоступно.")),
                    )
                }
                json
            }
        }
    }

    /**
     * Starts or resumes the event stream for a room page. If the same room is already streaming
     * with a known connection, only the stream id changes and the connected event and last state
     * are replayed. Otherwise any old session is closed first; closeTransport raises epoch by one,
     * so with epoch 3 and an attached room the check expects 4, and the new session then runs as
     * epoch 5. Any other attach or close in between fails the check.
     */
    suspend fun attachEvents(url: String, streamId: String) {
        val base = CallPolicy.roomBase(url)
        check(instance === this@CallService && !ended)
        if (roomBase == base && connection.isNotEmpty() && eventJob?.isActive == true) {
            stream = streamId
            event("connected", JSONObject().put("connection", connection).put("resumed", true).toString(), connection)
            // Replay the last known state to the resumed stream.
            lastState?.let { event("state", it) } ; emitMedia(); return
        }
        val removing = roomBase.isNotEmpty(); val expectedEpoch = epoch + if (removing) 1 else 0
        if (removing) closeTransport(true)
        currentCoroutineContext().ensureActive()
        check(instance === this@CallService && !ended && epoch == expectedEpoch) { "Соединение изменилось. Откройте комнату снова." }
        // connection is cleared so the stream request sends no Last-Event-ID until the server
        // confirms a new connection.
        roomBase = base; stream = streamId; connection = ""; lastState = null
        epoch += 1
        MainActivity.refreshScreenAwake()
        val ownEpoch = epoch
        // Both loops capture ownEpoch and stop once it is no longer current.
        eventJob = scope.launch { eventsLoop(url, ownEpoch) }
        // Ticks every 10 s: renews the wake lock, pings the server, reconnects voice when needed
        // and checks the camera for stalls.
        heartbeatJob = scope.launch {
            var lastTickMillis = SystemClock.elapsedRealtime()
            while (isActive && !ended && epoch == ownEpoch) {
                delay(10_000)
                // Renew the wake lock once more than five minutes have passed since the last renewal.
                if (SystemClock.elapsedRealtime() - lastTickMillis > 300_000) {
                    wake?.acquire(10 * 60 * 1000L)
                    lastTickMillis = SystemClock.elapsedRealtime()
                }
                // Only a fatal ApiFailure ends the call; other API failures and IOExceptions wait
                // for the next tick.
                if (connection.isNotEmpty()) try { api("heartbeat") } catch (error: ApiFailure) {
                    if (CallPolicy.fatalStatus(error.status)) { finishDenied(error.message ?: "Доступ завершён."); break }
                } catch (_: IOException) {}
                // While voice is wanted but not connected, keep retrying; give up after ten minutes
                // without it.
                if (current(ownEpoch) && voiceWanted && connection.isNotEmpty() &&
                    (room?.state ?: Room.State.DISCONNECTED) == Room.State.DISCONNECTED) {
                    if (mediaLostSince == null) mediaLostSince = SystemClock.elapsedRealtime()
                    // The timer starts at the first disconnected tick and resets only after a successful
                    // reconnect.
                    if (SystemClock.elapsedRealtime() - mediaLostSince!! >= CallPolicy.RETRY_WINDOW_MS) {
                        finishDenied("Голосовая связь не восстановилась за 10 минут."); break
                    }
                    // A failed attempt leaves mediaLostSince set, so the retry window keeps
                    // running.
                    try { connectVoice(); restoreMedia(); mediaLostSince = null } catch (_: Exception) {}
                }
                repairCameraIfStalled()
            }
        }
    }

    /**
     * Keeps the event stream open for one epoch. Each pass opens a new call on eventHttp and hands
     * it to runEventsLoop on the IO dispatcher. When the stream ends or fails, a fatal ApiFailure
     * ends the call; otherwise the loop waits CallPolicy.retryDelay for the growing failure count
     * and tries again, until the epoch changes or the outage outlasts CallPolicy.RETRY_WINDOW_MS.
     */
    private suspend fun eventsLoop(url: String, ownEpoch: Int) {
        var failures = 0
        while (current(ownEpoch)) {
            try {
                val builder = request(url).newBuilder()
                // Resume the event stream after the last event already seen
                if (connection.isNotEmpty()) builder.header("Last-Event-ID", connection)
                val call = eventHttp.newCall(builder.build())
                // Stored so closeTransport, onDestroy and entry-denied can cancel the blocking
                // read.
                eventCall = call
                withContext(Dispatchers.IO) { runEventsLoop(call, this@CallService, ownEpoch) }
            } catch (e: ApiFailure) {
                if (CallPolicy.fatalStatus(e.status)) {
                    finishDenied(e.message ?: "Доступ завершён.")
                    return
                }
            } catch (_: IOException) {
            }
            // A call cancelled by closeTransport ends the pass like any failure; this check stops
            // the loop instead of retrying for a dead session.
            if (!current(ownEpoch)) break

            // The outage start is kept across passes; only a connected event resets it.
            val began = disconnectedSince ?: SystemClock.elapsedRealtime().also { disconnectedSince = it }
            if (SystemClock.elapsedRealtime() - began >= CallPolicy.RETRY_WINDOW_MS) {
                finishDenied("Интернет не восстановился за 10 минут. Откройте комнату снова.")
                return
            }
            refreshForeground("Нет связи. Повторяем подключение…")
            delay(CallPolicy.retryDelay(failures++))
        }
    }

    /**
     * True while the call is open and the given epoch is still the current session.
     */
    internal fun current(ownEpoch: Int) = !ended && epoch == ownEpoch

    // Handler for incoming call events: it reacts to each event name, updates the saved state,
    // and restores microphone and camera after a reconnect.
    suspend fun receiveEvent(name: String, data: String, id: String, ownEpoch: Int) {
        // Events from an older epoch are ignored. Branches that return forward the event
        // themselves or not at all; the rest fall through to the final event call, which forwards
        // it unchanged.
        if (!current(ownEpoch)) return
        when (name) {
            "state" -> {
                // After a rejoin the restored state has already been sent, so the first state
                // snapshot from the stream is dropped once.
                if (skipListenerSnapshot) {
                    skipListenerSnapshot = false
                    return
                }
                lastState = data
                val state = JSONObject(data)
                val me = state.optJSONObject("me")
                receivePersonalBlocks(state)
                // selfId prefers user_id, then id, then keeps the previous value.
                selfId = me?.optString("user_id", me.optString("id", selfId)) ?: selfId
                if (me != null) {
                    // Revoked speaking rights or a balcony seat drop the microphone intent and
                    // turn the track off; a revoked camera, a balcony seat or blur without
                    // photoTrusted turns the camera off.
                    if (me.optBoolean("onBalcony") || !me.allowed("can_speak")) {
                        invalidateMicrophoneIntent()
                        room?.localParticipant?.setMicrophoneEnabled(false)
                        emitMedia()
                    }
                    if (me.optBoolean("onBalcony") || !me.allowed("can_camera") || (cameraBlur && !me.allowed("photoTrusted"))) {
                        desiredCamera = false
                        cameraProcessor?.pause()
                        room?.localParticipant?.setCameraEnabled(false)
                    }
                }
            }
            "connected" -> {
                val connected = JSONObject(data)
                // getString throws if the server omits the connection id.
                connection = connected.getString("connection")
                disconnectedSince = null
                refreshForeground()
                val restore = rejoin
                // Rejoin after a closed connection: a resumed connected event is sent in place of
                // the raw one, the stage seat is retaken when it was held, the fresh state is sent
                // and voice reconnects. The microphone returns only if the session, connection and
                // mic sequence are unchanged since, so a user toggle during the restore wins; each
                // device also needs its permission and no balcony seat.
                if (restore != null) {
                    val generation = connection
                    val intentGeneration = microphoneIntentSequence
                    rejoin = null
                    skipListenerSnapshot = true
                    event("connected", connected.put("resumed", true).toString(), connection)
                    // Any failure while taking the seat or reading the state falls back to a plain state request.
                    val restored = try {
                        if (restore.optBoolean("stage")) {
                            api("seat", JSONObject().put("place", "stage"))
                        } else {
                            api("", method = "GET")
                        }
                    } catch (_: Exception) {
                        // If this fallback request also fails, the exception propagates out of
                        // receiveEvent.
                        api("", method = "GET")
                    }
                    lastState = restored.toString()
                    receivePersonalBlocks(restored)
                    event("state", lastState!!)
                    connectVoice()
                    val me = restored.optJSONObject("me")
                    if (current(ownEpoch) && connection == generation && microphoneIntentSequence == intentGeneration && restore.optBoolean("mic") && me != null && me.allowed("can_speak") && !me.optBoolean("onBalcony")) runCatching { setMic(true) }
                    if (restore.optBoolean("camera") && me != null && me.allowed("can_camera") && !me.optBoolean("onBalcony")) runCatching { setCamera(true) }
                    return
                }
            }
            "removed" -> {
                event(name, data, id)
                closeCall(false)
                return
            }
            "entry-denied" -> {
                val failure = JSONObject(data)
                // Only this exact message, with a live connection and no ban, is treated as a
                // closed connection that can be rejoined; any other denial forwards the event and
                // ends the call.
                if (connection.isNotEmpty() && !failure.has("ban") && failure.optString("message") == "Соединение с комнатой закрыто. Войдите снова.") {
                    val previous = lastState
                    val me = previous?.let { runCatching { JSONObject(it).optJSONObject("me") }.getOrNull() }
                    // stage is true only when the last state had a me object with onBalcony
                    // explicitly false, since a missing flag defaults to true here; mic and camera
                    // record the current wishes.
                    rejoin = JSONObject()
                        .put("stage", me != null && !me.optBoolean("onBalcony", true))
                        .put("mic", desiredMic)
                        .put("camera", desiredCamera)
                    // Clearing connection and cancelling the stream call makes eventsLoop
                    // reconnect without Last-Event-ID and wait for a new connected event, which
                    // then applies rejoin.
                    connection = ""
                    destroyMedia()
                    eventCall?.cancel()
                    return
                }
                event(name, data, id)
                closeCall(false)
                return
            }
            "stop-mic" -> {
                // A server stop-mic drops the intent like a local off, then forwards the event.
                invalidateMicrophoneIntent()
                room?.localParticipant?.setMicrophoneEnabled(false)
                emitMedia()
                event(name, data, id)
                return
            }
            "stop-camera" -> {
                desiredCamera = false
                cameraProcessor?.pause()
                room?.localParticipant?.setCameraEnabled(false)
                emitMedia()
                event(name, data, id)
                return
            }
        }
        event(name, data, id)
    }

    /**
     * Tells the page the call was removed with the given message and closes without a leave
     * request.
     */
    private suspend fun finishDenied(message: String) {
        event("removed", JSONObject().put("message", message).toString())
        closeCall(send = false)
    }

    /**
     * Music mode turns off noise suppression, echo cancellation and the high-pass filter;
     * automatic gain stays on and typing-noise detection stays off in both modes.
     */
    private fun audioOptions() = LocalAudioTrackOptions(
        noiseSuppression = !musicMode,
        echoCancellation = !musicMode,
        autoGainControl = true,
        highPassFilter = !musicMode,
        typingNoiseDetection = false
    )

    /**
     * Ensures a connected room under mediaLock; when already connected it only reports. Otherwise
     * it requests a voice token for the current connection, discards any old room through
     * destroyMedia, builds a new one (704×396 capture at 20 fps, 819,720 bps simulcast video),
     * wires the remote video receiver, audio route and event collector to it, then connects.
     * voiceWanted is set first, so even a failed attempt keeps the heartbeat retrying. On failure
     * the new room is torn down unless already replaced, and the error is rethrown.
     */
    suspend fun connectVoice(): JSONObject = mediaLock.withLock {
        if (ended) kotlin.error("Разговор завершён.")
        voiceWanted = true
        if (room?.state != Room.State.CONNECTED) {
            if (connection.isEmpty()) kotlin.error("Ожидаем подтверждения комнаты.")
            val ownEpoch = epoch
            val ownConnection = connection
            val response = api("voice")
            // The session may have changed while the token was fetched; the check fails instead of
            // building a room for it.
            check(current(ownEpoch) && connection == ownConnection)
            destroyMedia()
            val created = LiveKit.create(
                appContext = applicationContext, options = RoomOptions(
                    adaptiveStream = true,
                    dynacast = true,
                    audioTrackCaptureDefaults = audioOptions(),
                    videoTrackCaptureDefaults = LocalVideoTrackOptions(
                        captureParams = VideoCaptureParameter(704, 396, 20)
                    ),
                    audioTrackPublishDefaults = AudioTrackPublishDefaults(
                        64_000,
                        false,
                        true
                    ),
                    videoTrackPublishDefaults = VideoTrackPublishDefaults(
                        videoEncoding = VideoEncoding(819_720, 20),
                        simulcast = true
                    ),
                    reconnectPolicy = ConnectVoiceReconnectPolicy()
                )
            )
            // Assigned before connect so the event collector and the audio route's active check
            // see this room as live.
            room = created
            incomingVideo = RemoteVideoReceiver(
                room = created,
                scope = scope,
                visible = { MainActivity.visible },
                changed = { emitMedia() },
                allowedUser = personalBlocks::allows
            )
            val handler = created.audioSwitchHandler
            if (handler != null) {
                audioRoute = CallAudioRoute(
                    context = applicationContext,
                    switch = handler,
                    entryVolume = entryVolume,
                    active = { !ended && room === created && created.state == Room.State.CONNECTED }
                )
            }
            // Room events are collected in a scope coroutine that destroyMedia cancels.
            mediaJob = scope.launch { collectConnectVoiceEvents(created, this@CallService) }
            try {
                created.connect(
                    url = response.getString("url"),
                    token = response.getString("token"),
                    options = PersonalMediaBlocks.connectOptions()
                )
                // connect suspends, so the session is checked again before anything more is
                // started for this room.
                check(current(ownEpoch) && connection == ownConnection)
                val speechChannel = response.optBoolean("speechActivity")
                if (speechChannel) {
                    if (speechConnection != ownConnection) {
                        speechConnection = ownConnection
                        speechSequence = 0
                    }
                    // Reports changes of the local speaking state every 500 ms while this room is current.
                    speechJob = scope.launch {
                        // sent remembers the previous tick, so a report goes out while speaking
                        // and once more when speaking stops: ticks speaking, speaking, silent,
                        // silent send true, true, false and then nothing. A failed report still
                        // uses up its sequence number.
                        var sent = false
                        while (current(ownEpoch) && connection == ownConnection && room === created) {
                            val active = microphoneActive() && created.localParticipant.isSpeaking
                            if (active || sent) {
                                try {
                                    speechSequence += 1
                                    api(
                                        "speech-activity", JSONObject()
                                            .put("speaking", active).put("sequence", speechSequence)
                                    )
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // A failed report is skipped.
                                }
                            }
                            sent = active
                            delay(500)
                        }
                    }
                }
                personalBlocks.apply(created)
                // selfId comes from the local participant's metadata userId; unreadable or missing
                // metadata keeps the old value.
                selfId = runCatching {
                    JSONObject(
                        created.localParticipant.metadata ?: "{}"
                    ).optString("userId", selfId)
                }.getOrDefault(selfId)
                mediaLostSince = null
                restoreAudioRoute()
                emitMedia()
                status()
            } catch (e: Exception) {
                if (room === created) destroyMedia()
                throw e
            }
        } else {
            emitMedia()
            status()
        }
    }

    // Updates video tiles, audio track counts and active speakers from room events,
    // and restores the call after a disconnect or reconnect.
    internal suspend fun receiveMedia(event: RoomEvent) {
        // The block list is applied to the room on every event, with a flag telling it whether the
        // room has just reconnected.
        room?.let { personalBlocks.apply(it, event is RoomEvent.Reconnected) }
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) {
                    val userId = runCatching { JSONObject(event.participant.metadata ?: "{}").optString("userId") }.getOrDefault("")
                    if (userId.isNotEmpty()) videos[track.sid.orEmpty()] = VideoItem(userId, track.sid.orEmpty(), track, false, event.publication.source == Track.Source.SCREEN_SHARE)
                }
                if (event.track is RemoteAudioTrack) audioTracks += 1
            }
            is RoomEvent.TrackUnsubscribed -> {
                videos.remove(event.track.sid)
                if (event.track is RemoteAudioTrack) audioTracks = (audioTracks - 1).coerceAtLeast(0)
            }
            is RoomEvent.TrackMuted -> if (event.participant != room?.localParticipant) event.publication.track?.sid?.let { videos.remove(it) }
            is RoomEvent.TrackUnmuted -> {
                val track = event.publication.track
                if (track is VideoTrack && event.participant != room?.localParticipant) {
                    val userId = runCatching { JSONObject(event.participant.metadata ?: "{}").optString("userId") }.getOrDefault("")
                    if (userId.isNotEmpty()) videos[track.sid.orEmpty()] = VideoItem(userId, track.sid.orEmpty(), track, false, event.publication.source == Track.Source.SCREEN_SHARE)
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                // Speakers are reported by user id; participants without one and blocked users are
                // left out, but the own id always passes. This branch returns without a full media
                // update.
                val users = JSONArray()
                event.speakers.forEach { participant ->
                    val id = PersonalMediaBlocks.userId(participant.metadata)
                    if (id.isNotEmpty() && (id == selfId || personalBlocks.allows(id))) users.put(id)
                }
                emit(JSONObject().put("kind", "speaking").put("connection", connection).put("users", users)); return
            }
            is RoomEvent.Disconnected -> if (!ended) {
                // The notification shows recovery at once; the delayed check rebuilds voice and
                // media only if the room is still disconnected and the connection known, ignoring
                // failures.
                refreshForeground("Восстанавливаем звук…")
                // Give the room a moment to recover on its own before reconnecting manually.
                scope.launch {
                    delay(7_000)
                    if (!ended && connection.isNotEmpty() && room?.state == Room.State.DISCONNECTED) runCatching { connectVoice(); restoreMedia() }
                }
            }
            is RoomEvent.Reconnected -> restoreMedia()
            else -> {}
        }
        // Other events end with a full media snapshot, which rebuilds remote tiles from the
        // receiver and recounts audio tracks.
        emitMedia()
    }

    /**
     * Applies one microphone intent under the control lock and records the
     * lock wait and the total duration.
     */
    internal suspend fun setMic(
        enabled: Boolean,
        requested: MicrophoneIntent? = null,
    ): JSONObject {
        // Without a given intent one is begun here against the current connection, outside the
        // lock, so a later call supersedes one still waiting for controlLock: the waiting one then
        // fails requireMicrophoneIntent once it gets the lock.
        val intent = requested ?: beginMicrophoneIntent(enabled, connection)
        // A supplied intent must ask for the same state as enabled.
        check(intent.enabled == enabled)
        val totalStage = if (enabled) "native_on_total" else "native_off_total"
        val startedAt = SystemClock.elapsedRealtime()
        // The total stage is recorded in finally, so failed and superseded requests are timed too;
        // control_lock is the time spent waiting for the lock.
        try {
            controlLock.withLock {
                MicrophoneTimings.record(
                    stage = "control_lock",
                    elapsedMs = SystemClock.elapsedRealtime() - startedAt,
                )
                requireMicrophoneIntent(intent)
                return if (enabled) {
                    enableMic(intent)
                } else {
                    disableMic(intent)
                }
            }
        } finally {
            MicrophoneTimings.record(
                stage = totalStage,
                elapsedMs = SystemClock.elapsedRealtime() - startedAt,
            )
        }
    }

    /**
     * Connects, announces the microphone, waits for the publish permission and
     * enables the local track. On failure the intent is dropped, the track is
     * switched off and the server is told the microphone is off again.
     */
    private suspend fun enableMic(intent: MicrophoneIntent): JSONObject {
        // The room in use when the server is asked is pinned, and later steps fail if a reconnect
        // replaced it.
        var publishingRoom: Room? = null
        return try {
            measureMicrophoneStage("connect") { connectVoice() }
            requireMicrophoneIntent(intent)
            publishingRoom = room
            measureMicrophoneStage("post_on") {
                api("mic", JSONObject().put("enabled", true))
            }
            requireMicrophoneIntent(intent)
            measureMicrophoneStage("source_permission") {
                waitForSource(Track.Source.MICROPHONE) {
                    currentMicrophoneIntent(intent) && room === publishingRoom
                }
            }
            requireMicrophoneIntent(intent)
            check(room === publishingRoom) { "Соединение изменилось." }
            measureMicrophoneStage("sdk_on") {
                enableMicrophoneTrack(checkNotNull(publishingRoom), intent)
            }
            requireMicrophoneIntent(intent)
            check(room === publishingRoom) { "Соединение изменилось." }
            // Only once the track is live is the microphone marked wanted and capture no longer
            // pending.
            desiredMic = true
            microphoneCapturePending = false
            emitMedia()
            status().put("mic", microphoneActive())
        } catch (error: Exception) {
            // A failed enable drops its intent only if it is still current. The server is told the
            // mic is off only while the same session and connection are live and no newer enable
            // is requested, so cleanup cannot switch off a request that replaced this one.
            val owned = currentMicrophoneIntent(intent)
            if (owned) {
                invalidateMicrophoneIntent()
            }
            runCatching {
                publishingRoom?.localParticipant?.setMicrophoneEnabled(false)
            }
            if (current(intent.epoch) && connection == intent.connection && !microphoneRequested) {
                runCatching {
                    measureMicrophoneStage("post_cleanup") {
                        api("mic", JSONObject().put("enabled", false))
                    }
                }
            }
            if (current(intent.epoch) && connection == intent.connection) {
                emitMedia()
            }
            throw error
        }
    }

    /**
     * Turns the track off whatever the intent's state; the server is told only while the intent is
     * still current, and a failed notice is ignored.
     */
    private suspend fun disableMic(intent: MicrophoneIntent): JSONObject {
        measureMicrophoneStage("sdk_off") {
            room?.localParticipant?.setMicrophoneEnabled(false)
        }
        if (currentMicrophoneIntent(intent)) {
            runCatching {
                measureMicrophoneStage("post_off") {
                    api("mic", JSONObject().put("enabled", false))
                }
            }
        }
        emitMedia()
        return status().put("mic", microphoneActive())
    }

    /**
     * If a microphone publication with a track exists, it is just unmuted. Otherwise the default
     * track is stopped, prewarmed and published, then checked against the room and the publication
     * before it starts and unmutes; stopping it first keeps it from capturing before the publish
     * is confirmed. pendingMicrophoneTrack is cleared in finally only while it still names this
     * track.
     */
    private suspend fun enableMicrophoneTrack(
        owner: Room,
        intent: MicrophoneIntent,
    ) {
        requireMicrophoneIntent(intent)
        if (room !== owner) {
            throw IllegalStateException("Соединение изменилось.")
        }
        val local = owner.localParticipant
        val existing = local.getTrackPublication(Track.Source.MICROPHONE)
        if (existing?.track != null) {
            measureMicrophoneStage("sdk_unmute") {
                existing.muted = false
            }
            return
        }

        val track = local.getOrCreateDefaultAudioTrack()
        track.stop()
        pendingMicrophoneTrack = track
        try {
            measureMicrophoneStage("sdk_prewarm") {
                track.prewarm()
            }
            val published = measureMicrophoneStage("sdk_publish") {
                local.publishAudioTrack(track)
            }
            if (!published) {
                throw IllegalStateException("Не удалось включить микрофон.")
            }
            requireMicrophoneIntent(intent)
            if (room !== owner) {
                throw IllegalStateException("Соединение изменилось.")
            }
            val publication = local.getTrackPublication(
                Track.Source.MICROPHONE,
            )
            // Another publish may have replaced the track while publishing suspended.
            if (publication?.track !== track) {
                throw IllegalStateException("Публикация микрофона изменилась.")
            }
            measureMicrophoneStage("sdk_unmute") {
                track.start()
                publication.muted = false
            }
            return
        } catch (throwable: Exception) {
            // Roll back the half-enabled track so it is neither capturing nor audible.
            track.stop()
            track.stopPrewarm()
            val publication = local.getTrackPublication(
                Track.Source.MICROPHONE,
            )
            if (publication?.track === track) {
                publication.muted = true
            }
            throw throwable
        } finally {
            if (pendingMicrophoneTrack === track) {
                pendingMicrophoneTrack = null
            }
        }
    }

    // Turns the camera on or off under the control lock; while the camera window is hidden the
    // request is only remembered for later recovery.
    suspend fun setCamera(enabled: Boolean, blur: Boolean? = null, expectedConnection: String? = null, recovering: Boolean = false): JSONObject = controlLock.withLock {
        // Throws IllegalStateException once the call has ended, or, with expectedConnection, when
        // the connection no longer matches.
        check(!ended) { "Разговор завершён." }
        expectedConnection?.let(::requireConnection)
        // Blur is updated only when enabling with an explicit value; null keeps the current
        // setting.
        if (enabled && blur != null) cameraBlur = blur
        desiredCamera = enabled
        if (!enabled) {
            cameraRecoveryPending = false
            cameraProcessor?.pause()
            room?.localParticipant?.setCameraEnabled(false)
            runCatching { api("camera", JSONObject().put("enabled", false)) }
            emitMedia()
            return@withLock status()
        }
        if (cameraWindowHidden) {
            cameraRecoveryPending = true
            return@withLock status()
        }
        // The session is captured before the suspending steps, and a recovery run stamps
        // lastCameraRestart so stall repair waits 15 s before trying again.
        val sessionEpoch = epoch; val sessionConnection = connection
        if (recovering) lastCameraRestart = SystemClock.elapsedRealtime()
        try {
            connectVoice()
            if (cameraBlur) requireBlurPermission()
            api("camera", JSONObject().put("enabled", true))
            waitForSource(Track.Source.CAMERA)
            check(current(sessionEpoch) && connection == sessionConnection && desiredCamera) { "Камера выключена." }
            val local = checkNotNull(room?.localParticipant) { "Соединение изменилось." }
            // A new track is built when recovery is pending or the processor is missing or asks
            // for replacement (a null processor makes needsReplacement != false true); otherwise
            // the existing track is re-enabled.
            val replaceTrack = cameraRecoveryPending || cameraProcessor?.needsReplacement != false
            enableCameraTrack(local, sessionEpoch, sessionConnection, replaceTrack)
            cameraRecoveryPending = false; emitMedia(); status()
        } catch (error: Exception) {
            // A failed recovery keeps the camera wanted only while the same session is still live.
            val keepCamera = recovering && desiredCamera && current(sessionEpoch) && connection == sessionConnection
            // Otherwise the camera wish is dropped, capture is turned off locally and on the
            // server, and the error is rethrown.
            desiredCamera = keepCamera
            cameraRecoveryPending = keepCamera
            cameraProcessor?.pause()
            runCatching { room?.localParticipant?.setCameraEnabled(false) }
            runCatching { api("camera", JSONObject().put("enabled", false)) }
            emitMedia(); throw error
        }
    }

    /**
     * Retires a camera track in order: processor paused and detached, frame watch removed, tile
     * and views dropped, then unpublished without stopping, so the track is stopped, the processor
     * closed and the track disposed in finally even if unpublishing throws.
     */
    private fun discardCameraTrack(
        participant: LocalParticipant,
        track: LocalVideoTrack
    ) {
        Log.i("KairosBlurLife", "retiring camera publication")
        cameraProcessor?.pause()
        cameraProcessor?.setSink(null)
        if (watchedCamera === track) {
            runCatching { track.removeRenderer(cameraWatch) }
            watchedCamera = null
            cameraFrameAt = 0L
        }
        videos.entries.removeAll { it.value.track === track }
        MainActivity.detachVideoTrack(track)
        try {
            participant.unpublishTrack(track, stopOnUnpublish = false)
        } finally {
            runCatching { track.stop() }
            cameraProcessor?.close()
            cameraProcessor = null
            runCatching { track.dispose() }
        }
    }

    /**
     * Reuses the published camera when it exists and no replacement is asked for: blur is
     * reapplied and the track enabled. Otherwise the old track is retired and a new one is created
     * with a fresh processor, copying the old track's options when there were any, then started
     * and published. If the session or camera wish changed meanwhile, or anything fails, the new
     * track and processor are torn down and the error rethrown.
     */
    private suspend fun enableCameraTrack(
        participant: LocalParticipant,
        owner: Int,
        ownConnection: String,
        replace: Boolean
    ) {
        Log.i("KairosBlurLife", "enabling camera replace=$replace foreground=${MainActivity.visible} " +
            "blur=$cameraBlur")
        val existing = participant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        val existingOptions = existing?.options
        if (existing != null && replace) {
            discardCameraTrack(participant, existing)
        }
        if (existing == null || replace) {
            val processor = replaceCameraProcessor()
            var track: LocalVideoTrack? = null
            try {
                track = if (existingOptions == null) {
                    participant.createVideoTrack(
                        "camera",
                        videoProcessor = processor
                    )
                } else {
                    participant.createVideoTrack(
                        "camera",
                        existingOptions,
                        processor
                    )
                }
                track.startCapture()
                val published = participant.publishVideoTrack(track)
                if (!published) throw IllegalStateException("Не удалось включить камеру.")
                if (!current(owner) || connection != ownConnection || !desiredCamera) {
                    throw IllegalStateException("Камера выключена.")
                }
            } catch (error: Exception) {
                processor.pause()
                processor.setSink(null)
                track?.let {
                    runCatching { participant.unpublishTrack(it, stopOnUnpublish = false) }
                    runCatching { it.stop() }
                    runCatching { it.dispose() }
                }
                processor.close()
                if (cameraProcessor === processor) cameraProcessor = null
                throw error
            }
        } else {
            cameraProcessor?.setBlur(cameraBlur)
            if (!participant.setCameraEnabled(true)) {
                throw IllegalStateException("Не удалось включить камеру.")
            }
        }
    }

    /**
     * Closes the current processor and installs a new one with the present blur and visibility.
     * lateinit lets the onLost callback refer to its own processor, so
     * handleCameraProcessingFailure can ignore one that has since been replaced. The shader
     * sources are read from assets each time the factory runs.
     */
    private fun replaceCameraProcessor(): CameraBlurProcessor {
        cameraProcessor?.close()
        lateinit var processor: CameraBlurProcessor
        processor = CameraBlurProcessor(
            onLost = { scope.launch { handleCameraProcessingFailure(processor) } },
            maskClientFactory = { IsolatedCameraMaskClient(applicationContext) },
            skinEffectFactory = {
                CameraSkinSoftener(
                    assets.open("skin-soften.vert").bufferedReader().use { it.readText() },
                    assets.open("skin-soften.frag").bufferedReader().use { it.readText() }
                )
            }
        )
        cameraProcessor = processor
        processor.setBlur(cameraBlur)
        processor.setForeground(MainActivity.visible)
        return processor
    }

    fun setCameraForeground(visible: Boolean) {
        // Когда пользователь открывает приложение (visible=true), сбрасываем флаг.
        if (visible) cameraWindowHidden = false
        // The processor hears about visibility either way; only hideCameraForWindow sets the
        // hidden flag.
        cameraProcessor?.setForeground(visible)
    }

    /**
     * Marks the window hidden and, if the camera is wanted or recovering, pauses the processor at
     * once; keepIntent keeps the wish as a pending recovery, otherwise it is dropped. Returns the
     * job that turns the camera off under controlLock, or null when nothing needed hiding.
     */
    fun hideCameraForWindow(keepIntent: Boolean): Job? {
        cameraWindowHidden = true
        if (!desiredCamera && !cameraRecoveryPending) return null
        val currentEpoch = epoch
        val currentConnection = connection
        if (keepIntent) {
            cameraRecoveryPending = desiredCamera
        } else {
            desiredCamera = false
            cameraRecoveryPending = false
        }
        cameraProcessor?.pause()
        return scope.launch {
            controlLock.withLock {
                // Skip if the call, the connection or the window state changed before the lock was taken
                if (!current(currentEpoch) || connection != currentConnection || !cameraWindowHidden) return@launch
                runCatching { room?.localParticipant?.setCameraEnabled(false) }
                if (connection.isNotEmpty()) runCatching { api("camera", JSONObject().put("enabled", false)) }
                emitMedia()
            }
        }
    }

    /**
     * Runs from the processor's onLost callback. A stale processor or an unwanted camera is
     * ignored; otherwise the camera is switched off with recovery pending, so
     * repairCameraIfStalled rebuilds it when the app is visible.
     */
    internal suspend fun handleCameraProcessingFailure(processor: CameraBlurProcessor) {
        controlLock.withLock {
            if (cameraProcessor !== processor || !desiredCamera) return
            cameraRecoveryPending = true
            processor.pause()
            runCatching { room?.localParticipant?.setCameraEnabled(false) }
            runCatching { api("camera", JSONObject().put("enabled", false)) }
            emitMedia()
            // Tells the page once the state is recorded (CallService.error emits, it does not throw).
            error("Обработка камеры приостановлена. Восстановим её автоматически; при свёрнутом приложении — после возвращения.")
        }
    }

    /**
     * Reads the room state and throws IllegalStateException unless this member has photoTrusted.
     */
    private suspend fun requireBlurPermission() {
        val configuration = api("", method = "GET")
        val member = configuration.optJSONObject("me")
        check(member != null && member.allowed("photoTrusted")) {
            "Размытие недоступно для этого аккаунта в этой церкви. Камера выключена."
        }
    }

    /**
     * The new blur setting is stored and applied before the permission check, so a denial leaves
     * it set while the camera is turned off; disabling blur needs no check. With blur on, the
     * camera wanted and the processor asking for replacement, the track is rebuilt for the current
     * session.
     */
    suspend fun setCameraBackground(enabled: Boolean, expectedConnection: String): JSONObject = controlLock.withLock {
        check(!ended) { "Разговор завершён." }
        requireConnection(expectedConnection)
        cameraBlur = enabled
        cameraProcessor?.setBlur(enabled)
        if (enabled) {
            try {
                requireBlurPermission()
            } catch (error: Exception) {
                // Blur is not allowed: turn the camera off, report it and pass the error on
                desiredCamera = false
                cameraProcessor?.pause()
                room?.localParticipant?.setCameraEnabled(false)
                runCatching { api("camera", JSONObject().put("enabled", false)) }
                emitMedia()
                throw error
            }
        }
        if (enabled && desiredCamera && cameraProcessor?.needsReplacement == true) {
            room?.localParticipant?.let { enableCameraTrack(it, epoch, connection, replace = true) }
        }
        status()
    }

    /**
     * Stores the mode, updates capture defaults for future tracks and applies the options to the
     * current microphone track, throwing before the server is told if that fails; the server hears
     * only while a connection exists. Not guarded by controlLock.
     */
    suspend fun setMusic(enabled: Boolean): JSONObject {
        musicMode = enabled
        room?.audioTrackCaptureDefaults = audioOptions()
        val publication = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
        val track = publication?.track as? LocalAudioTrack
        track?.applyOptions(audioOptions())?.getOrThrow()
        if (connection.isNotEmpty()) {
            api(
                "music-mode",
                JSONObject().put("enabled", enabled).put("supported", true)
            )
        }
        return status()
    }

    // Reapplies the audio route, microphone and camera according to the server's view of this participant.
    suspend fun restoreMedia() {
        if (ended || connection.isEmpty()) return
        restoreAudioRoute()
        val sessionEpoch = epoch
        val session = connection
        // The mic sequence is captured so a toggle during the state request cancels the automatic
        // re-enable.
        val micSequence = microphoneIntentSequence
        val state = try { api("", method = "GET") } catch (_: Exception) { return }
        val me = state.optJSONObject("me") ?: return
        // Drop the result if the call changed while the request was running.
        if (!current(sessionEpoch) || connection != session) return

        // The microphone returns only if no intent changed, no enable is in flight, it was wanted
        // and the room still allows speaking off the balcony; failures are ignored.
        if (
            microphoneIntentSequence == micSequence &&
            !microphoneCapturePending &&
            desiredMic &&
            me.allowed("can_speak") &&
            !me.optBoolean("onBalcony")
        ) {
            try { setMic(true) } catch (_: Throwable) {}
        }
        when {
            // The camera is left alone when unwanted or hidden, turned off when no longer
            // permitted, and otherwise restarted as a recovery.
            !desiredCamera || cameraWindowHidden -> Unit
            !me.allowed("can_camera") || me.optBoolean("onBalcony") ||
                (cameraBlur && !me.allowed("photoTrusted")) -> {
                try { setCamera(false) } catch (_: Throwable) {}
            }
            else -> {
                try { setCamera(true, recovering = true) } catch (_: Throwable) {}
            }
        }
        repairCameraIfStalled()
    }

    // Restarts a camera that has stopped delivering frames or needs a new processor.
    private suspend fun repairCameraIfStalled() {
        controlLock.withLock {
            val now = SystemClock.elapsedRealtime()
            // Stalled means frames were seen but none for more than 8 s: last frame at 100000 and
            // now 109000 gives 9000 > 8000. A value of 0 means nothing is watched and never counts
            // as stalled.
            val stalled = cameraFrameAt > 0L && now - cameraFrameAt > 8000L
            if (ended || !MainActivity.visible || !desiredCamera || room?.state != Room.State.CONNECTED) return
            if (!cameraRecoveryPending && cameraProcessor?.needsReplacement != true && !stalled) return
            // At most one restart every 15 seconds.
            if (now - lastCameraRestart <= 15000L) return
            // The stamp is set before the attempt, so failed restarts are spaced out as well.
            lastCameraRestart = now
            val participant = room?.localParticipant ?: return
            val owner = epoch
            val ownConnection = connection
            try {
                val me = api("", method = "GET").optJSONObject("me") ?: return
                if (!me.allowed("can_camera") ||
                    me.optBoolean("onBalcony") ||
                    (cameraBlur && !me.allowed("photoTrusted"))
                ) {
                    // The camera is no longer permitted: turn it off instead of restarting it.
                    desiredCamera = false
                    cameraRecoveryPending = false
                    cameraProcessor?.pause()
                    runCatching { participant.setCameraEnabled(false) }
                    runCatching { api("camera", JSONObject().put("enabled", false)) }
                    emitMedia()
                    return
                }
                api("camera", JSONObject().put("enabled", true))
                waitForSource(Track.Source.CAMERA)
                check(current(owner) && connection == ownConnection && desiredCamera) {
                    "Камера выключена."
                }
                enableCameraTrack(participant, owner, ownConnection, true)
                cameraRecoveryPending = false
                cameraFrameAt = now
                emitMedia()
            } catch (e: Exception) {
                // Keep retrying later if the camera is still wanted.
                cameraRecoveryPending = desiredCamera
                cameraProcessor?.pause()
                runCatching { participant.setCameraEnabled(false) }
                runCatching { api("camera", JSONObject().put("enabled", false)) }
                emitMedia()
                // The page is told, and the pending flag lets a later heartbeat tick try again
                // once the spacing allows.
                error("Камера пока недоступна. Повторим восстановление автоматически.")
            }
        }
    }

    // Polls up to 60 times, 50 ms apart, until the server lets this source be published.
    private suspend fun waitForSource(source: Track.Source, active: () -> Boolean = { true }) {
        // Fails at once when the call ends or active() turns false. An empty canPublishSources
        // list means every source may be published. About 3 s pass at most before the final
        // failure.
        repeat(60) {
            if (ended || !active()) throw IllegalStateException("Устройство выключено или соединение изменилось.")
            val permissions = room?.localParticipant?.permissions
            if (permissions?.canPublish == true && (permissions.canPublishSources.isEmpty() || permissions.canPublishSources.contains(source))) return
            delay(50)
        }
        throw IllegalStateException("Сервер не разрешил включение устройства.")
    }

    /**
     * Invalidates the processor before the published camera track switches cameras; without a
     * local camera track nothing switches.
     */
    fun switchCamera() {
        cameraProcessor?.invalidate()
        (room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack)?.switchCamera()
    }

    /**
     * Base of every reply and media message: lowercased room state (disconnected without a room),
     * audio track count, connection id and call volume, whose key is left out when reading the
     * volume fails.
     */
    fun status(): JSONObject = JSONObject()
        .put("state", room?.state?.name?.lowercase() ?: "disconnected")
        .put("audioTracks", audioTracks)
        .put("connection", connection)
        .put("callVolume", runCatching { CallVolume.snapshot(getSystemService(AudioManager::class.java)) }.getOrNull())

    /**
     * Tells whether the actual capture state equals enabled for this connection; a closed call or
     * another connection always gives false.
     */
    internal fun captureMatches(camera: Boolean, enabled: Boolean, expectedConnection: String): Boolean {
        if (ended || connection != expectedConnection) return false
        val cameraPublication = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
        val value = if (camera) {
            desiredCamera && !cameraRecoveryPending && cameraPublication?.track != null && !cameraPublication.muted
        } else {
            microphoneActive()
        }
        return value == enabled
    }

    /**
     * On only when wanted, the published track is enabled and unmuted, and the room is connected.
     */
    private fun microphoneActive(): Boolean {
        val publication = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
        return desiredMic && publication?.track?.enabled == true && !publication.muted &&
            room?.state == Room.State.CONNECTED
    }

    /**
     * Rebuilds and sends the full media state. Remote tracks of blocked users are first detached
     * from their views; the audio count and remote tiles are then rebuilt from the room and the
     * receiver's snapshot. The own camera is re-watched when its track changes, resetting
     * cameraFrameAt so a new track is not counted as stalled at once, and gets a tile only when
     * live and selfId is known. Tiles are split into camera and screen lists.
     */
    fun emitMedia() {
        videos.values.forEach {
            if (!it.local && !personalBlocks.allows(it.user)) MainActivity.detachVideoTrack(it.track)
        }
        audioTracks = room?.remoteParticipants?.values.orEmpty()
            .filter { personalBlocks.allows(PersonalMediaBlocks.userId(it.metadata)) }
            .sumOf {
                it.trackPublications.values.count { publication ->
                    publication.subscribed && !publication.muted && publication.track is RemoteAudioTrack
                }
            }
        videos.entries.removeAll { !it.value.local }
        incomingVideo?.snapshot()?.forEach {
            videos[it.key] = it
        }
        val camera = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
        val cameraTrack = camera?.track as? VideoTrack
        val ownCamera = desiredCamera && !cameraRecoveryPending &&
            cameraTrack != null && camera?.muted == false
        val previousCamera = watchedCamera
        if (previousCamera !== cameraTrack) {
            previousCamera?.removeRenderer(cameraWatch)
            watchedCamera = cameraTrack
            cameraFrameAt = SystemClock.elapsedRealtime()
            cameraTrack?.addRenderer(cameraWatch)
        }
        videos.entries.removeAll { it.value.local }
        if (cameraTrack != null && ownCamera && selfId.isNotEmpty()) {
            // A track without a sid falls back to a fixed key.
            val key = cameraTrack.sid ?: "local-camera"
            videos[key] = VideoItem(selfId, key, cameraTrack, true, false)
        }
        val camerasArray = JSONArray()
        val screensArray = JSONArray()
        videos.values.forEach {
            val item = JSONObject().put("user", it.user).put("key", it.key).put("local", it.local)
            (if (it.screen) screensArray else camerasArray).put(item)
        }
        emit(status().put("kind", "media")
            .put("mic", microphoneActive())
            .put("camera", ownCamera)
            .put("videos", camerasArray)
            .put("screens", screensArray))
    }

    /**
     * Tears down the current room's media in order: speech reporting and any pending microphone
     * track stop, room is cleared before anything closes so live checks against it fail, then the
     * receiver, audio route, frame watch, processor and event collector go, views are cleared, and
     * the old room disconnects and is released.
     */
    private fun destroyMedia() {
        speechJob?.cancel(); speechJob = null
        pendingMicrophoneTrack?.let { runCatching { it.stop(); it.stopPrewarm() } }
        pendingMicrophoneTrack = null
        val currentRoom = room
        room = null
        runCatching { incomingVideo?.close() }; incomingVideo = null
        runCatching { audioRoute?.close() }; audioRoute = null
        runCatching { watchedCamera?.removeRenderer(cameraWatch) }; watchedCamera = null; cameraFrameAt = 0L
        cameraProcessor?.close(); cameraProcessor = null
        mediaJob?.cancel(); mediaJob = null
        MainActivity.clearVideoViews()
        runCatching { currentRoom?.disconnect() }
        runCatching { currentRoom?.release() }
        personalBlocks.forgetRoom()
        videos.clear(); audioTracks = 0
    }

    /**
     * Snapshot of one microphone request; equality is by value, and currentMicrophoneIntent
     * compares its fields with the live state.
     */
    data class MicrophoneIntent(
        val epoch: Int,
        val connection: String,
        val sequence: Long,
        val enabled: Boolean
    )

    // Resets all call state and media; when asked, tells the server that this connection left.
    // The job running this teardown is never cancelled by it.
    private suspend fun closeTransport(leaveServer: Boolean) {
        entryVolume.reset()
        chatMediaVolume.reset()
        val base = roomBase
        val connectionID = connection
        val running = coroutineContext[Job]
        /**
         * The epoch moves first, so every loop and pending request of the old session sees it is
         * no longer current.
         */
        epoch++
        eventCall?.cancel()
        if (eventJob != running) eventJob?.cancel()
        eventJob = null
        if (heartbeatJob != running) heartbeatJob?.cancel()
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
        /**
         * The leave request is built only when asked and both the connection id and room address
         * were known; a URL that fails the policy check yields no request.
         */
        val leave = if (leaveServer && connectionID.isNotEmpty() && base.isNotEmpty()) runCatching {
            request("$base/leave", "POST", JSONObject().put("connection", connectionID))
        }.getOrNull() else null
        /**
         * Sent outside cancellation on the IO dispatcher with a 3 s limit; the response is closed
         * and errors are ignored.
         */
        if (leave != null) withContext(NonCancellable + Dispatchers.IO) {
            runCatching { http.newBuilder().callTimeout(3, TimeUnit.SECONDS).build().newCall(leave).execute().close() }
        }
    }

    /**
     * Ends the call once; later calls return at once. Stream and connection are read before
     * teardown for the ended message. The finally block releases the wake lock and stops the
     * service even if teardown throws; the page is told and the notification removed only while
     * this is still the published instance.
     */
    suspend fun closeCall(send: Boolean) {
        if (ended) return
        val leftStream = stream
        val leftConnection = connection
        ended = true
        MainActivity.refreshScreenAwake()
        try {
            closeTransport(send)
        } finally {
            wake?.takeIf { it.isHeld }?.release()
            wake = null
            if (instance === this) {
                emit(JSONObject().put("kind", "ended").put("closedStream", leftStream).put("closedConnection", leftConnection))
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Marks the call ended and cancels the stream, every scope coroutine and the room without a
     * leave request to the room API, then releases the wake lock and clears the instance only if
     * it is still this one.
     */
    override fun onDestroy() {
        ended = true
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
