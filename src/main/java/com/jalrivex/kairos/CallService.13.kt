package com.jalrivex.kairos

import android.app.Service
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CallService : Service() {
  companion object {
    private var instance: CallService? = null

    fun getInstance(): CallService? = instance
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val controlLock = Mutex()

  var room: Room? = null
    private set
  private var cameraProcessor: CameraBlurProcessor? = null
  private var cameraRecoveryPending = false
  private var cameraWindowHidden = false
  private var desiredCamera = false
  private var epoch = 0
  private var connection = ""

  fun hideCameraForWindow(keepIntent: Boolean): Job? {
    cameraWindowHidden = true
    if (!desiredCamera && !cameraRecoveryPending) return null
    // Snapshot the call and connection now, so a job queued behind the lock does nothing once
    // either has changed.
    val currentEpoch = epoch
    val currentConnection = connection
    // Keeping intent leaves the camera marked for recovery when the window returns; otherwise the
    // wish for the camera is dropped.
    if (keepIntent) {
      cameraRecoveryPending = desiredCamera
    } else {
      desiredCamera = false
      cameraRecoveryPending = false
    }
    // Paused at once, before the lock, so no frames are processed while the job waits.
    cameraProcessor?.pause()
    return scope.launch {
      controlLock.withLock {
        // Skip if the call, the connection or the window state changed before the lock was taken
        if (!current(currentEpoch) || connection != currentConnection || !cameraWindowHidden) return@launch
        runCatching { room?.localParticipant?.setCameraEnabled(false) }
        if (connection.isNotEmpty()) runCatching { api("camera", JSONObject().put("enabled", false)) }
        emitMedia()
      }
    }
  }

  internal suspend fun handleCameraProcessingFailure(processor: CameraBlurProcessor) {
    controlLock.withLock {
      // Failures from a replaced processor, or while the camera is unwanted, are ignored.
      if (cameraProcessor !== processor || !desiredCamera) return
      cameraRecoveryPending = true
      processor.pause()
      runCatching { room?.localParticipant?.setCameraEnabled(false) }
      runCatching { api("camera", JSONObject().put("enabled", false)) }
      emitMedia()
      // Throws after the state is recorded; withLock still releases the lock.
      error("Обработка камеры приостановлена. Восстановим её автоматически; при свёрнутом приложении — после возвращения.")
    }
  }
}
