/*
 * Collects the room's events into a collector tied to this service and room.
 */
package com.jalrivex.kairos

import io.livekit.android.room.Room

internal suspend fun collectConnectVoiceEvents(
    created: Room,
    service: CallService,
) {
    created.events.events.collect(ConnectVoiceEventCollector(service, created))
}
