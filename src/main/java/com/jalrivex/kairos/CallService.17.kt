package com.jalrivex.kairos

import android.app.Service
import android.media.AudioManager
import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import livekit.org.webrtc.VideoSink
import org.json.JSONArray
import org.json.JSONObject

class CallService : Service() {
    companion object {
        var instance: CallService? = null
            private set
    }

    private val videos = LinkedHashMap<String, VideoItem>()
    private val personalBlocks = PersonalMediaBlocks()
    private var connection = ""
    private var selfId = ""
    private var mediaJob: Job? = null
    private var speechJob: Job? = null
    private var desiredMic = false
    private var desiredCamera = false
    private var audioTracks = 0
    private var audioRoute: CallAudioRoute? = null
    private var cameraProcessor: CameraBlurProcessor? = null
    private var cameraRecoveryPending = false
    private var ended = false
    private var incomingVideo: RemoteVideoReceiver? = null
    private var pendingMicrophoneTrack: LocalAudioTrack? = null
    private var room: Room? = null
    private var watchedCamera: VideoTrack? = null
    @Volatile
    private var cameraFrameAt = 0L
    private val cameraWatch = VideoSink { cameraFrameAt = SystemClock.elapsedRealtime() }

    // Polls up to 60 times, 50 ms apart, until the server lets this source be published.
    private suspend fun waitForSource(source: Track.Source, active: () -> Boolean = { true }) {
        repeat(60) {
            // Stop early if the call ended or the caller says the request is no longer current.
            if (ended || !active()) throw IllegalStateException("Устройство выключено или соединение изменилось.")
            val permissions = room?.localParticipant?.permissions
            // An empty source list means every source may be published. The full wait is 60 × 50
            // ms, about 3 s.
            if (permissions?.canPublish == true && (permissions.canPublishSources.isEmpty() || permissions.canPublishSources.contains(source))) return
            delay(50)
        }
        throw IllegalStateException("Сервер не разрешил включение устройства.")
    }

    fun switchCamera() {
        cameraProcessor?.invalidate()
        (room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack)?.switchCamera()
    }

    fun status(): JSONObject = JSONObject()
        .put("state", room?.state?.name?.lowercase() ?: "disconnected")
        .put("audioTracks", audioTracks)
        .put("connection", connection)
        .put("callVolume", runCatching { CallVolume.snapshot(getSystemService(AudioManager::class.java)) }.getOrNull())

    internal fun captureMatches(camera: Boolean, enabled: Boolean, expectedConnection: String): Boolean {
        if (ended || connection != expectedConnection) return false
        val cameraPublication = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
        val value = if (camera) {
            desiredCamera && !cameraRecoveryPending && cameraPublication?.track != null && !cameraPublication.muted
        } else {
            microphoneActive()
        }
        // True when the actual capture state equals the requested one.
        return value == enabled
    }

    private fun microphoneActive(): Boolean {
        val publication = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
        return desiredMic && publication?.track?.enabled == true && !publication.muted &&
            room?.state == Room.State.CONNECTED
    }

    fun emitMedia() {
        videos.values.forEach {
            // Detach blocked users' tracks from views before their entries are dropped below.
            if (!it.local && !personalBlocks.allows(it.user)) MainActivity.detachVideoTrack(it.track)
        }
        audioTracks = room?.remoteParticipants?.values.orEmpty()
            .filter { personalBlocks.allows(PersonalMediaBlocks.userId(it.metadata)) }
            .sumOf {
                it.trackPublications.values.count { publication ->
                    publication.subscribed && !publication.muted && publication.track is RemoteAudioTrack
                }
            }
        // Remote entries are rebuilt from the receiver snapshot on every emit, so stale ones never
        // survive.
        videos.entries.removeAll { !it.value.local }
        incomingVideo?.snapshot()?.forEach {
            videos[it.key] = it
        }
        val camera = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
        val cameraTrack = camera?.track as? VideoTrack
        val ownCamera = desiredCamera && !cameraRecoveryPending &&
            cameraTrack != null && camera?.muted == false
        val previousCamera = watchedCamera
        // Re-hook the frame watcher only when the camera track object changes. Resetting the
        // timestamp stops a new track from looking stale before its first frame.
        if (previousCamera !== cameraTrack) {
            previousCamera?.removeRenderer(cameraWatch)
            watchedCamera = cameraTrack
            cameraFrameAt = SystemClock.elapsedRealtime()
            cameraTrack?.addRenderer(cameraWatch)
        }
        // At most one local entry exists; it is re-added only while the camera is really on.
        videos.entries.removeAll { it.value.local }
        if (cameraTrack != null && ownCamera && selfId.isNotEmpty()) {
            // Fall back to a fixed key while the track has no server id yet.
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

    private fun destroyMedia() {
        speechJob?.cancel(); speechJob = null
        // Each release is wrapped so one failure doesn't skip the remaining cleanup.
        pendingMicrophoneTrack?.let { runCatching { it.stop(); it.stopPrewarm() } }
        pendingMicrophoneTrack = null
        val currentRoom = room
        // Clear the room first so waitForSource and captureMatches see no room during teardown.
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
}
