/*
 * Unmutes an existing local publication, then starts its track if one is present.
 */
package com.jalrivex.kairos

import io.livekit.android.room.track.LocalTrackPublication

private suspend fun enableExistingMicrophone(existing: LocalTrackPublication) {
    existing.muted = false
    existing.track?.start()
}
