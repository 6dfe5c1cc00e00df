/*
 * Holds one video tile's user, key, LiveKit track and local/screen flags.
 */
package com.jalrivex.kairos

import io.livekit.android.room.track.VideoTrack

data class VideoItem(val user: String, val key: String, val track: VideoTrack, val local: Boolean, val screen: Boolean)
