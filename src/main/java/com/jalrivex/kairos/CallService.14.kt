package com.jalrivex.kairos

import android.app.Service
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CallService : Service() {
    companion object {
        private var instance: CallService? = null

        fun getInstance(): CallService? = instance
    }

    private suspend fun requireBlurPermission() {
        val configuration = api("", method = "GET")
        val member = configuration.optJSONObject("me")
        // A missing "me" object counts as not allowed, and check then throws IllegalStateException
        // with this message.
        check(member != null && allowed(member, "photoTrusted")) {
            "Размытие недоступно для этого аккаунта в этой церкви. Камера выключена."
        }
    }

    private val controlLock = Mutex()
    private var epoch = 0
    private var desiredCamera = false
    private var cameraBlur = false
    private var musicMode = false
    private var room: Room? = null
    private var cameraProcessor: CameraBlurProcessor? = null
    private var connection = ""
    private var ended = false

    /**
     * Runs under controlLock, so concurrent camera changes apply one at a time.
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
                // runCatching keeps a failed camera report from replacing the permission error
                // that is rethrown below.
                runCatching { api("camera", JSONObject().put("enabled", false)) }
                emitMedia()
                throw error
            }
        }
        // The camera track is rebuilt only when blur is on, the camera is wanted and the processor
        // asks for a new track.
        if (enabled && desiredCamera && cameraProcessor?.needsReplacement == true) {
            room?.localParticipant?.let { enableCameraTrack(it, epoch, connection, replace = true) }
        }
        status()
    }

    suspend fun setMusic(enabled: Boolean): JSONObject {
        musicMode = enabled
        room?.audioTrackCaptureDefaults = audioOptions()
        val publication = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
        val track = publication?.track as? LocalAudioTrack
        track?.applyOptions(audioOptions())?.getOrThrow()
        // Capture options change locally either way, but music mode is reported only once a
        // connection exists.
        if (connection.isNotEmpty()) {
            api(
                "music-mode",
                JSONObject().put("enabled", enabled).put("supported", true)
            )
        }
        return status()
    }

}
