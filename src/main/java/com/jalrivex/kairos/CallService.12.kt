package com.jalrivex.kairos

import android.app.Service
import android.util.Log
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlin.io.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import livekit.org.webrtc.VideoSink

class CallService : Service() {

    companion object {
        var instance: CallService? = null
            private set
    }

    private var cameraBlur: Boolean = false
    @Volatile private var cameraFrameAt: Long = 0L
    private var cameraProcessor: CameraBlurProcessor? = null
    private var cameraWindowHidden: Boolean = false
    private var desiredCamera: Boolean = false
    private var watchedCamera: VideoTrack? = null
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var stream: String = ""
    private var connection: String = ""
    private val cameraWatch: VideoSink
    private val videos: LinkedHashMap<String, VideoItem>

    private fun discardCameraTrack(
        participant: LocalParticipant,
        track: LocalVideoTrack
    ) {
        Log.i("KairosBlurLife", "retiring camera publication")
        // Pause the processor and drop its sink first, so no frame is delivered to a track being
        // torn down.
        cameraProcessor?.pause()
        cameraProcessor?.setSink(null)
        // Unhook the frame watcher only when it watches this track, and reset the frame time so a
        // stale timestamp is not read.
        if (watchedCamera === track) {
            runCatching { track.removeRenderer(cameraWatch) }
            watchedCamera = null
            cameraFrameAt = 0L
        }
        videos.entries.removeAll { it.value.track === track }
        MainActivity.detachVideoTrack(track)
        // Stop, close and dispose run even if unpublishing throws; unpublish leaves stopping to
        // this block.
        try {
            participant.unpublishTrack(track, stopOnUnpublish = false)
        } finally {
            runCatching { track.stop() }
            cameraProcessor?.close()
            cameraProcessor = null
            runCatching { track.dispose() }
        }
    }

    private suspend fun enableCameraTrack(
        participant: LocalParticipant,
        owner: Int,
        ownConnection: String,
        replace: Boolean
    ) {
        Log.i("KairosBlurLife", "enabling camera replace=$replace foreground=${MainActivity.visible} " +
            "blur=$cameraBlur")
        val existing = participant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        // Capture the options before any discard, so a replacement track keeps the old track's
        // capture settings.
        val existingOptions = existing?.options
        if (existing != null && replace) {
            discardCameraTrack(participant, existing)
        }
        if (existing == null || replace) {
            val processor = replaceCameraProcessor()
            var track: LocalVideoTrack? = null
            try {
                track = if (existingOptions == null) {
                    participant.createVideoTrack(
                        "camera",
                        videoProcessor = processor
                    )
                } else {
                    participant.createVideoTrack(
                        "camera",
                        existingOptions,
                        processor
                    )
                }
                track.startCapture()
                val published = participant.publishVideoTrack(track)
                if (!published) throw IllegalStateException("Не удалось включить камеру.")
                // Publishing suspends, so the owner, connection or wish for the camera may have
                // changed meanwhile; throwing sends the new track through the teardown below.
                if (!current(owner) || connection != ownConnection || !desiredCamera) {
                    throw IllegalStateException("Камера выключена.")
                }
            } catch (error: Exception) {
                processor.pause()
                processor.setSink(null)
                track?.let {
                    runCatching { participant.unpublishTrack(it, stopOnUnpublish = false) }
                    runCatching { it.stop() }
                    runCatching { it.dispose() }
                }
                processor.close()
                // Clear the field only if it still holds this processor; a later
                // replaceCameraProcessor call may already have installed another.
                if (cameraProcessor === processor) cameraProcessor = null
                throw error
            }
        } else {
            // Reusing the existing track: only the blur setting is refreshed before re-enabling.
            cameraProcessor?.setBlur(cameraBlur)
            if (!participant.setCameraEnabled(true)) {
                throw IllegalStateException("Не удалось включить камеру.")
            }
        }
    }

    private fun replaceCameraProcessor(): CameraBlurProcessor {
        // The previous processor is closed before a new one takes its place, so only one is ever
        // held.
        cameraProcessor?.close()
        // Declared before assignment because the onLost callback must refer to the processor being
        // built.
        lateinit var processor: CameraBlurProcessor
        processor = CameraBlurProcessor(
            onLost = { scope.launch { replaceCameraProcessorJob(processor) } },
            maskClientFactory = { IsolatedCameraMaskClient(applicationContext) },
            skinEffectFactory = {
                CameraSkinSoftener(
                    assets.open("skin-soften.vert").bufferedReader().use { it.readText() },
                    assets.open("skin-soften.frag").bufferedReader().use { it.readText() }
                )
            }
        )
        cameraProcessor = processor
        processor.setBlur(cameraBlur)
        processor.setForeground(MainActivity.visible)
        return processor
    }

    fun setCameraForeground(visible: Boolean) {
        // Когда пользователь открывает приложение (visible=true), сбрасываем флаг.
        if (visible) cameraWindowHidden = false
        // Hiding leaves cameraWindowHidden unchanged; only becoming visible clears it.
        cameraProcessor?.setForeground(visible)
    }

}
