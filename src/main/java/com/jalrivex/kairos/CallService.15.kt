package com.jalrivex.kairos

import android.app.Service

class CallService : Service() {
  companion object {
    var instance: CallService? = null
      private set
  }

  private var ended = false
  private var desiredMic = false
  private var desiredCamera = false
  private var cameraBlur = false
  private var cameraWindowHidden = false
  private var epoch = 0
  private var microphoneIntentSequence = 0L
  private var microphoneCapturePending = false
  private var connection = ""

  // Reapplies the audio route, microphone and camera according to the server's view of this participant.
  suspend fun restoreMedia() {
    if (ended || connection.isEmpty()) return
    restoreAudioRoute()
    val sessionEpoch = epoch
    val session = connection
    // If the counter moves during the request, a newer mic choice exists and this pass leaves the
    // mic alone.
    val micSequence = microphoneIntentSequence
    // A failed fetch ends the pass and skips the camera repair too.
    val state = try { api("", method = "GET") } catch (_: Exception) { return }
    val me = state.optJSONObject("me") ?: return
    // Drop the result if the call changed while the request was running.
    if (!current(sessionEpoch) || connection != session) return

    if (
      microphoneIntentSequence == micSequence &&
      !microphoneCapturePending &&
      desiredMic &&
      allowed(me, "can_speak") &&
      !me.optBoolean("onBalcony")
    ) {
      // This pass only switches the mic on, never off.
      try { setMic(true) } catch (_: Throwable) {}
    }
    when {
      // With the camera window hidden, the camera is neither started nor stopped.
      !desiredCamera || cameraWindowHidden -> Unit
      !allowed(me, "can_camera") || me.optBoolean("onBalcony") ||
        (cameraBlur && !allowed(me, "photoTrusted")) -> {
        try { setCamera(false) } catch (_: Throwable) {}
      }
      else -> {
        try { setCamera(true, capture = true) } catch (_: Throwable) {}
      }
    }
    repairCameraIfStalled()
  }

}
