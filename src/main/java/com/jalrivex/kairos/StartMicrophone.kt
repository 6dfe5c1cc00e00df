package com.jalrivex.kairos

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication

private suspend fun startMicrophone(
    publication: LocalTrackPublication,
    track: LocalAudioTrack,
) {
    // Clears the publication's mute flag first, then starts the track itself.
    publication.muted = false
    track.start()
}
