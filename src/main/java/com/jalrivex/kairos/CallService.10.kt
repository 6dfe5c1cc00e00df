package com.jalrivex.kairos

import android.app.Service
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track

class CallService : Service() {
    private var pendingMicrophoneTrack: LocalAudioTrack? = null
    private var room: Room? = null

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
        // Already published, so unmute it instead of publishing again.
        if (existing?.track != null) {
            measureMicrophoneStage("sdk_unmute") {
                existing.setMuted(false)
            }
            return
        }

        val track = local.getOrCreateDefaultAudioTrack()
        // Capture stays off through prewarm and publish; it starts only after every check below
        // has passed.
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
            // Re-checked because the suspending publish may outlast a changed intent or room.
            requireMicrophoneIntent(intent)
            if (room !== owner) {
                throw IllegalStateException("Соединение изменилось.")
            }
            val publication = local.getTrackPublication(
                Track.Source.MICROPHONE,
            )
            // Reference check, since the publication may now carry a different track.
            if (publication?.track !== track) {
                throw IllegalStateException("Публикация микрофона изменилась.")
            }
            measureMicrophoneStage("sdk_unmute") {
                track.start()
                publication.setMuted(false)
            }
            return
        } catch (throwable: Exception) {
            // Roll back the half-enabled track so it is neither capturing nor audible.
            track.stop()
            track.stopPrewarm()
            val publication = local.getTrackPublication(
                Track.Source.MICROPHONE,
            )
            // Mute only our own track; the publication may now hold another attempt's.
            if (publication?.track === track) {
                publication.setMuted(true)
            }
            throw throwable
        } finally {
            // Cleared only if still this track, so a newer attempt's pending value survives.
            if (pendingMicrophoneTrack === track) {
                pendingMicrophoneTrack = null
            }
        }
    }
}
