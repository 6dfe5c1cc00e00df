package com.jalrivex.kairos

/** Restores the call service's media, if the service is running. */
internal suspend fun MainActivity.restoreCallMedia() {
    // Does nothing when no CallService instance exists.
    CallService.instance?.restoreMedia()
}
