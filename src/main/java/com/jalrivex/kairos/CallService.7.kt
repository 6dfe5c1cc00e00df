package com.jalrivex.kairos

import android.app.Service
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CallService : Service() {
    companion object {
        var instance: CallService? = null
            private set
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mediaLock = Mutex()

    var room: Room? = null
        private set
    private var mediaJob: Job? = null
    private var speechJob: Job? = null
    private var connection = ""
    private var speechConnection = ""
    private var speechSequence = 0L
    private var selfId = ""
    private var ended = false
    private var epoch = 0
    private var voiceWanted = false
    private var musicMode = false
    private var mediaLostSince: Long? = null
    private var audioRoute: CallAudioRoute? = null
    private lateinit var entryVolume: CallEntryVolume
    private lateinit var personalBlocks: PersonalMediaBlocks
    private var incomingVideo: RemoteVideoReceiver? = null

    private suspend fun finishDenied(message: String) {
        event("removed", JSONObject().put("message", message).toString())
        closeCall(send = false)
    }

    private fun audioOptions() = LocalAudioTrackOptions(
        noiseSuppression = !musicMode,
        echoCancellation = !musicMode,
        autoGainControl = true,
        highPassFilter = !musicMode,
        typingNoiseDetection = false
    )

    /**
     * Runs under mediaLock, so two calls never build rooms at the same time; an already connected
     * room only re-emits its state.
     */
    suspend fun connectVoice(): JSONObject = mediaLock.withLock {
        if (ended) error("Разговор завершён.")
        // Recorded before the checks below, so the wish for voice is kept even when this call
        // throws.
        voiceWanted = true
        if (room?.state != Room.State.CONNECTED) {
            if (connection.isEmpty()) error("Ожидаем подтверждения комнаты.")
            val ownEpoch = epoch
            val ownConnection = connection
            val response = api("voice")
            // The call may have ended or changed while the request was pending; a stale response
            // throws here instead of building a room.
            check(current(ownEpoch) && connection == ownConnection)
            // Any earlier room that is not connected is torn down first, so only one room exists.
            destroyMedia()
            val created = LiveKit.create(
                appContext = applicationContext, options = RoomOptions(
                    adaptiveStream = true,
                    dynacast = true,
                    audioTrackCaptureDefaults = audioOptions(),
                    videoTrackCaptureDefaults = LocalVideoTrackOptions(
                        captureParams = VideoCaptureParameter(704, 396, 20)
                    ),
                    audioTrackPublishDefaults = AudioTrackPublishDefaults(
                        64_000,
                        false,
                        true
                    ),
                    videoTrackPublishDefaults = VideoTrackPublishDefaults(
                        videoEncoding = VideoEncoding(819_720, 20),
                        simulcast = true
                    ),
                    reconnectPolicy = CreatedReconnectPolicy()
                )
            )
            room = created
            incomingVideo = RemoteVideoReceiver(
                removed = created,
                scope = scope,
                isVisible = { MainActivity.visible },
                onChange = { emitMedia() },
                isBlocked = personalBlocks::isBlocked
            )
            val handler = created.audioSwitchHandler
            if (handler != null) {
                audioRoute = CallAudioRoute(
                    context = applicationContext,
                    handler = handler,
                    entryVolume = entryVolume,
                    canUse = { !ended && room === created && created.state == Room.State.CONNECTED }
                )
            }
            // Started before connect so it is already running while the room connects.
            mediaJob = scope.launch { connectVoiceMedia(created, this@CallService) }
            try {
                created.connect(
                    url = response.getString("url"),
                    token = response.getString("token"),
                    options = PersonalMediaBlocks.connectOptions()
                )
                // connect suspends, so the call is checked again before anything is attached to
                // this room.
                check(current(ownEpoch) && connection == ownConnection)
                val speechChannel = response.optBoolean("speechActivity")
                if (speechChannel) {
                    // The sequence restarts only for a new connection; reconnecting within one
                    // connection keeps the numbers rising.
                    if (speechConnection != ownConnection) {
                        speechConnection = ownConnection
                        speechSequence = 0
                    }
                    // Reports changes of the local speaking state every 500 ms while this room is current.
                    speechJob = scope.launch {
                        var sent = false
                        while (current(ownEpoch) && connection == ownConnection && room === created) {
                            val active = microphoneActive() && created.localParticipant.isSpeaking
                            // Sends while speaking and once more after stopping, so true, true,
                            // false is followed by silence until speaking resumes.
                            if (active || sent) {
                                try {
                                    speechSequence += 1
                                    api(
                                        "speech-activity", JSONObject()
                                            .put("speaking", active).put("sequence", speechSequence)
                                    )
                                } catch (e: CancellationException) {
                                    // Cancellation must escape, or the loop would outlive its
                                    // scope.
                                    throw e
                                } catch (e: Exception) {
                                    // A failed report is skipped.
                                }
                            }
                            sent = active
                            delay(500)
                        }
                    }
                }
                personalBlocks.apply(created)
                // Missing or invalid metadata, or no userId in it, keeps the previous selfId.
                selfId = runCatching {
                    JSONObject(
                        created.localParticipant.metadata ?: "{}"
                    ).optString("userId", selfId)
                }.getOrDefault(selfId)
                mediaLostSince = null
                restoreAudioRoute()
                emitMedia()
                status()
            } catch (e: Exception) {
                // A newer room may already have replaced this one; only this room is destroyed.
                if (room === created) destroyMedia()
                throw e
            }
        } else {
            emitMedia()
            status()
        }
    }

}
