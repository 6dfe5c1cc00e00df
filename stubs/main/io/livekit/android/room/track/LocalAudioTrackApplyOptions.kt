// Stand-in for LocalAudioTrack.applyOptions of LiveKit releases newer than the served 2.26.0.
// In 2.26.0 a live WebRTC audio source keeps the processing it was created with, so the options
// reach only new microphone tracks (through the room's capture defaults); a track that has ended
// can take no options at all.
package io.livekit.android.room.track

import livekit.org.webrtc.MediaStreamTrack

fun LocalAudioTrack.applyOptions(options: LocalAudioTrackOptions): Result<Unit> = runCatching {
    check(rtcTrack.state() == MediaStreamTrack.State.LIVE) { "Audio track has ended" }
}
