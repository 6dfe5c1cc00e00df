package com.jalrivex.kairos

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectVoiceEventCollector<T>(
    private val service: CallService,
    private val room: Room,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // Unchecked cast: a value that is not a RoomEvent throws ClassCastException here.
        val event = value as RoomEvent
        // Events of a room that has since been replaced are ignored.
        if (service.room === room) service.receiveMedia(event)
    }
}
