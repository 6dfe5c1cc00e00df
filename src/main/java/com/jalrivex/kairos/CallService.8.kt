package com.jalrivex.kairos

import android.annotation.SuppressLint
import android.app.Service
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CallService : Service() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: CallService? = null

        fun getInstance(): CallService? = instance
    }

    private var ended = false
    private var room: Room? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var connection = ""
    private var selfId = ""
    /**
     * Keyed by track sid, keeping insertion order; a repeated sid replaces its tile.
     */
    private val videos = linkedMapOf<String, VideoItem>()
    private val personalBlocks = PersonalMediaBlocks()
    private var audioTracks = 0

    // Updates video tiles, audio track counts and active speakers from room events,
    // and restores the call after a disconnect or reconnect.
    private suspend fun receiveMedia(event: RoomEvent) {
        // Runs before every event is handled, and is told whether this event is a reconnect.
        room?.let { personalBlocks.apply(it, event is RoomEvent.Reconnected) }
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) {
                    // Bad or missing metadata gives an empty userId, and then the track gets no
                    // tile.
                    val userId = runCatching { JSONObject(event.participant.metadata ?: "{}").optString("userId") }.getOrDefault("")
                    if (userId.isNotEmpty()) videos[track.sid.orEmpty()] = VideoItem(userId, track.sid.orEmpty(), track, false, event.publication.source == Track.Source.SCREEN_SHARE)
                }
                if (event.track is RemoteAudioTrack) audioTracks += 1
            }
            is RoomEvent.TrackUnsubscribed -> {
                videos.remove(event.track.sid)
                // Never below zero, even if an unsubscribe arrives without a counted subscribe.
                if (event.track is RemoteAudioTrack) audioTracks = (audioTracks - 1).coerceAtLeast(0)
            }
            is RoomEvent.TrackMuted -> if (event.participant != room?.localParticipant) event.publication.track?.sid?.let { videos.remove(it) }
            is RoomEvent.TrackUnmuted -> {
                val track = event.publication.track
                // This device's own video never gets a tile here.
                if (track is VideoTrack && event.participant != room?.localParticipant) {
                    val userId = runCatching { JSONObject(event.participant.metadata ?: "{}").optString("userId") }.getOrDefault("")
                    if (userId.isNotEmpty()) videos[track.sid.orEmpty()] = VideoItem(userId, track.sid.orEmpty(), track, false, event.publication.source == Track.Source.SCREEN_SHARE)
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                val users = JSONArray()
                event.speakers.forEach { participant ->
                    val id = PersonalMediaBlocks.userId(participant.metadata)
                    // Lists a speaker only if it is this user or personalBlocks allows them.
                    if (id.isNotEmpty() && (id == selfId || personalBlocks.allows(id))) users.put(id)
                }
                // Returning here skips emitMedia, so speaker changes send only this "speaking"
                // event.
                emit(JSONObject().put("kind", "speaking").put("connection", connection).put("users", users)); return
            }
            is RoomEvent.Disconnected -> if (!ended) {
                refreshForeground("Восстанавливаем звук…")
                // Give the room a moment to recover on its own before reconnecting manually.
                scope.launch {
                    delay(7_000)
                    // Reconnects only if the call wasn't ended, still has a connection and the
                    // room is still disconnected after the wait; a failure there is swallowed.
                    if (!ended && connection.isNotEmpty() && getRoom()?.state == Room.State.DISCONNECTED) runCatching { connectVoice(); restoreMedia() }
                }
            }
            is RoomEvent.Reconnected -> restoreMedia()
            else -> {}
        }
        emitMedia()
    }
}
