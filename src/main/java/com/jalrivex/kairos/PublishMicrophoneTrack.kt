package com.jalrivex.kairos

import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalAudioTrack

/**
 * Null leaves the track name unset; other settings come from the participant's defaults.
 */
private suspend fun publishMicrophoneTrack(
    participant: LocalParticipant,
    track: LocalAudioTrack,
): Boolean = participant.publishAudioTrack(
    track,
    AudioTrackPublishOptions(
        null,
        participant.audioTrackPublishDefaults,
    ),
)
