package com.jalrivex.kairos

import android.app.Service
import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CallService : Service() {
    private val controlLock = Mutex()

    var room: Room? = null
        private set
    private var microphoneRequested = false
    private var microphoneCapturePending = false
    private var desiredMic = false
    private var connection = ""

    /**
     * Applies one microphone intent under the control lock and records the
     * lock wait and the total duration.
     */
    internal suspend fun setMic(
        enabled: Boolean,
        requested: MicrophoneIntent? = null,
    ): JSONObject {
        val intent = requested ?: beginMicrophoneIntent(enabled, connection)
        // A supplied intent must match the requested direction.
        check(intent.enabled == enabled)
        val totalStage = if (enabled) "native_on_total" else "native_off_total"
        // Taken before the lock, so control_lock measures the wait and the total includes it.
        val startedAt = SystemClock.elapsedRealtime()
        try {
            controlLock.withLock {
                MicrophoneTimings.record(
                    stage = "control_lock",
                    durationMs = SystemClock.elapsedRealtime() - startedAt,
                )
                requireMicrophoneIntent(intent)
                return if (enabled) {
                    enableMic(intent)
                } else {
                    disableMic(intent)
                }
            }
        } finally {
            // Recorded even when the intent check or the switch throws.
            MicrophoneTimings.record(
                stage = totalStage,
                durationMs = SystemClock.elapsedRealtime() - startedAt,
            )
        }
    }

    /**
     * Connects, announces the microphone, waits for the publish permission and
     * enables the local track. On failure the intent is dropped, the track is
     * switched off and the server is told the microphone is off again.
     */
    private suspend fun enableMic(intent: MicrophoneIntent): JSONObject {
        var publishingRoom: Room? = null
        return try {
            measureMicrophoneStage("connect") { connectVoice() }
            requireMicrophoneIntent(intent)
            // Captured after connecting so later checks can detect a replaced room, and so cleanup
            // switches off the track on this room rather than a newer one.
            publishingRoom = room
            measureMicrophoneStage("post_on") {
                api("mic", JSONObject().put("enabled", true))
            }
            requireMicrophoneIntent(intent)
            measureMicrophoneStage("source_permission") {
                waitForSource(Track.Source.MICROPHONE) {
                    // Waiting ends early once this intent is superseded or the room changes.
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
            desiredMic = true
            microphoneCapturePending = false
            emitMedia()
            status().put("mic", microphoneActive())
        } catch (error: Exception) {
            // Only the intent that still owns the microphone invalidates it, so a newer request is
            // never cancelled by this failure.
            val owned = currentMicrophoneIntent(intent)
            if (owned) {
                invalidateMicrophoneIntent()
            }
            runCatching {
                publishingRoom?.localParticipant?.setMicrophoneEnabled(false)
            }
            // The off notice is sent only while the epoch and connection are unchanged and
            // microphoneRequested is not set.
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
            // Cleanup failures are swallowed by runCatching, so the caller always sees the
            // original error.
            throw error
        }
    }

    private suspend fun disableMic(intent: MicrophoneIntent): JSONObject {
        measureMicrophoneStage("sdk_off") {
            room?.localParticipant?.setMicrophoneEnabled(false)
        }
        // The local track is always turned off, but the server hears "off" only while this intent
        // is still current.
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

    companion object {
        var instance: CallService? = null
            private set
    }
}

/** Runs [block] and records its duration under [stage]. */
internal suspend fun <T> measureMicrophoneStage(
    stage: String,
    block: suspend () -> T,
): T {
    val startedAt = SystemClock.elapsedRealtime()
    return try {
        block()
    } finally {
        MicrophoneTimings.record(stage, SystemClock.elapsedRealtime() - startedAt)
    }
}
