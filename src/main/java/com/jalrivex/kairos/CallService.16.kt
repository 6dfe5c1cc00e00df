package com.jalrivex.kairos

import android.app.Service
import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CallService : Service() {
    private var cameraBlur = false

    @Volatile
    private var cameraFrameAt = 0L
    private var cameraProcessor: CameraBlurProcessor? = null
    private var cameraRecoveryPending = false
    private var desiredCamera = false
    private var ended = false
    private var epoch = 0
    private var lastCameraRestart = 0L
    private var room: Room? = null
    private val controlLock = Mutex()
    private var connection = ""

    companion object {
        var instance: CallService? = null
            private set
    }

    // Restarts a camera that has stopped delivering frames or needs a new processor.
    private suspend fun repairCameraIfStalled() {
        controlLock.withLock {
            val now = SystemClock.elapsedRealtime()
            // A zero frame time means no frame has arrived yet, so the camera is never treated as
            // stalled before its first frame; after that, 8 seconds without a frame counts as a
            // stall.
            val stalled = cameraFrameAt > 0L && now - cameraFrameAt > 8000L
            if (ended || !MainActivity.visible || !desiredCamera || room?.state != Room.State.CONNECTED) return
            if (!cameraRecoveryPending && cameraProcessor?.needsReplacement != true && !stalled) return
            // At most one restart every 15 seconds.
            if (now - lastCameraRestart <= 15000L) return
            // The timestamp is set before the network calls, so a failed or abandoned attempt also
            // uses up the 15-second window.
            lastCameraRestart = now
            val participant = room?.localParticipant ?: return
            // Epoch and connection are captured so the check after the suspending calls can tell
            // if the call was replaced or reconnected meanwhile.
            val owner = epoch
            val ownConnection = connection
            try {
                val me = api("", method = "GET").optJSONObject("me") ?: return
                if (!allowed(me, "can_camera") ||
                    me.optBoolean("onBalcony") ||
                    (cameraBlur && !allowed(me, "photoTrusted"))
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
                // A failed check throws into the catch below, which turns the camera off and
                // leaves recovery pending.
                check(current(owner) && connection == ownConnection && desiredCamera) {
                    "Камера выключена."
                }
                enableCameraTrack(participant, owner, ownConnection, true)
                cameraRecoveryPending = false
                // Resetting the frame time gives the restarted camera a fresh 8-second grace
                // period.
                cameraFrameAt = now
                emitMedia()
            } catch (e: Exception) {
                // Keep retrying later if the camera is still wanted.
                cameraRecoveryPending = desiredCamera
                cameraProcessor?.pause()
                runCatching { participant.setCameraEnabled(false) }
                runCatching { api("camera", JSONObject().put("enabled", false)) }
                emitMedia()
                error("Камера пока недоступна. Повторим восстановление автоматически.")
            }
        }
    }
}
