package com.jalrivex.kairos

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectVoiceEventCollector(
    private val service: CallService,
    private val room: Room,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Events of a room that has since been replaced are ignored.
        if (service.room === room) service.receiveMedia(value)
    }
}
