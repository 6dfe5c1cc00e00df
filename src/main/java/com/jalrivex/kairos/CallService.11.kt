package com.jalrivex.kairos

import android.app.Service
import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CallService : Service() {
    companion object { fun getInstance(): CallService? = instance }

    private val controlLock = Mutex(); private var epoch = 0; private var connection = ""
    private var room: Room? = null; private var cameraProcessor: CameraBlurProcessor? = null
    private var desiredCamera = false; private var cameraWindowHidden = false; private var cameraRecoveryPending = false
    private var ended = false; private var cameraBlur = false; private var lastCameraRestart = 0L

    // Turns the camera on or off under the control lock; while the camera window is hidden the
    // request is only remembered for later recovery.
    suspend fun setCamera(enabled: Boolean, blur: Boolean?, expectedConnection: String? = null, recovering: Boolean = false): JSONObject = controlLock.withLock {
        check(!ended) { "Разговор завершён." }
        expectedConnection?.let(::requireConnection)
        // A null blur keeps the previous setting, and disabling never changes it.
        if (enabled && blur != null) cameraBlur = blur
        desiredCamera = enabled
        if (!enabled) {
            cameraRecoveryPending = false
            cameraProcessor?.pause()
            room?.localParticipant?.setCameraEnabled(false)
            // The server notice is best effort, so the local camera stays off even if it fails.
            runCatching { api("camera", JSONObject().put("enabled", false)) }
            emitMedia()
            return@withLock status()
        }
        if (cameraWindowHidden) {
            cameraRecoveryPending = true
            return@withLock status()
        }
        // Snapshot the session before the suspending calls below, so a reconnect or call change
        // while they wait is detected afterwards.
        val sessionEpoch = epoch; val sessionConnection = connection
        if (recovering) lastCameraRestart = SystemClock.elapsedRealtime()
        try {
            connectVoice()
            if (cameraBlur) requireBlurPermission()
            api("camera", JSONObject().put("enabled", true))
            waitForSource(Track.Source.CAMERA)
            // State can change while waiting for the source, so it is re-checked before the track
            // is published.
            check(current(sessionEpoch) && connection == sessionConnection && desiredCamera) { "Камера выключена." }
            val local = checkNotNull(room?.localParticipant) { "Соединение изменилось." }
            // A missing processor counts as needing a new track, as does a pending recovery.
            val replaceTrack = cameraRecoveryPending || cameraProcessor?.needsReplacement != false
            enableCameraTrack(local, sessionEpoch, sessionConnection, replaceTrack)
            cameraRecoveryPending = false; emitMedia(); status()
        } catch (error: Exception) {
            // A failed recovery keeps the camera wanted only while the same session is still live.
            val keepCamera = recovering && desiredCamera && current(sessionEpoch) && connection == sessionConnection
            desiredCamera = keepCamera
            cameraRecoveryPending = keepCamera
            cameraProcessor?.pause()
            // Cleanup failures are swallowed so the original error is the one rethrown.
            runCatching { room?.localParticipant?.setCameraEnabled(false) }
            runCatching { api("camera", JSONObject().put("enabled", false)) }
            emitMedia(); throw error
        }
    }
}
