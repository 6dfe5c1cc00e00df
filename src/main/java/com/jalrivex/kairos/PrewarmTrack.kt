package com.jalrivex.kairos

import io.livekit.android.room.track.LocalAudioTrack

/**
 * Suspends until prewarm returns; any exception reaches the caller unchanged.
 */
private suspend fun prewarmTrack(track: LocalAudioTrack) { track.prewarm() }
