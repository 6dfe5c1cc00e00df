package com.jalrivex.kairos

import android.app.Service
import io.livekit.android.room.Room
import okhttp3.Call
import org.json.JSONObject

// Handler for incoming call events: it reacts to each event name, updates the saved state,
// and restores microphone and camera after a reconnect. The members listed below are
// declared elsewhere in this class (or, for allowed, at top level in this file) and are used here.
//   private fun invalidateMicrophoneIntent()
//   private fun receivePersonalBlocks(state: JSONObject)
//   private fun refreshForeground(s: String? = ...)
//   private fun event(name: String, data: String, eventId: String? = ...)
//   private suspend fun api(s: String, body: JSONObject? = ..., method: String? = ...): JSONObject
//   fun current(ownEpoch: Int): Boolean
//   suspend fun connectVoice(): JSONObject
//   fun emitMedia()
//   private fun destroyMedia()
//   suspend fun closeCall(send: Boolean)
//   internal suspend fun setMic(enabled: Boolean, ...): JSONObject
//   suspend fun setCamera(enabled: Boolean, ...): JSONObject
//   fun allowed(me: JSONObject, key: String): Boolean
class CallService : Service() {
    private var room: Room? = null
    private var selfId = ""
    private var desiredMic = false
    private var desiredCamera = false
    private var cameraBlur = false
    private var connection = ""
    private var microphoneIntentSequence = 0L
    private var eventCall: Call? = null
    private var skipListenerSnapshot = false
    private var lastState: String? = null
    private var cameraProcessor: CameraBlurProcessor? = null
    private var disconnectedSince: Long? = null
    private var rejoin: JSONObject? = null

    suspend fun receiveEvent(name: String, data: String, id: String, ownEpoch: Int) {
        // Events from an outdated epoch are ignored entirely.
        if (!current(ownEpoch)) return
        when (name) {
            "state" -> {
                if (skipListenerSnapshot) {
                    skipListenerSnapshot = false
                    return
                }
                lastState = data
                val state = JSONObject(data)
                val me = state.optJSONObject("me")
                receivePersonalBlocks(state)
                // Prefers "user_id", then "id", then keeps the previous value.
                selfId = me?.optString("user_id", me.optString("id", selfId)) ?: selfId
                if (me != null) {
                    // Invalidating the intent stops a pending reconnect restore from switching the
                    // microphone back on.
                    if (me.optBoolean("onBalcony") || !allowed(me, "can_speak")) {
                        invalidateMicrophoneIntent()
                        room?.localParticipant?.setMicrophoneEnabled(false)
                        emitMedia()
                    }
                    // Camera goes off on the balcony, without camera rights, or when blur is on
                    // for a user who is not photo-trusted.
                    if (me.optBoolean("onBalcony") || !allowed(me, "can_camera") || (cameraBlur && !allowed(me, "photoTrusted"))) {
                        desiredCamera = false
                        cameraProcessor?.pause()
                        room?.localParticipant?.setCameraEnabled(false)
                    }
                }
            }
            "connected" -> {
                val connected = JSONObject(data)
                connection = connected.getString("connection")
                disconnectedSince = null
                refreshForeground()
                val restore = rejoin
                if (restore != null) {
                    val generation = connection
                    val intentGeneration = microphoneIntentSequence
                    rejoin = null
                    // The listener sends its own state snapshot after a reconnect; this flag makes
                    // the "state" branch drop that one event, because the restored state is
                    // emitted below instead.
                    skipListenerSnapshot = true
                    event("connected", connected.put("resumed", true).toString(), connection)
                    // Any failure while taking the seat or reading the state falls back to a plain state request.
                    val restored = try {
                        if (restore.optBoolean("stage")) {
                            api("seat", JSONObject().put("place", "stage"))
                        } else {
                            api("", method = "GET")
                        }
                    } catch (_: Exception) {
                        api("", method = "GET")
                    }
                    lastState = restored.toString()
                    receivePersonalBlocks(restored)
                    event("state", lastState!!)
                    connectVoice()
                    val me = restored.optJSONObject("me")
                    // The microphone comes back only if no newer connection or microphone intent
                    // appeared during the suspending calls above, and the restored state still
                    // allows speaking off the balcony.
                    if (current(ownEpoch) && connection == generation && microphoneIntentSequence == intentGeneration && restore.optBoolean("mic") && me != null && allowed(me, "can_speak") && !me.optBoolean("onBalcony")) runCatching { setMic(true) }
                    if (restore.optBoolean("camera") && me != null && allowed(me, "can_camera") && !me.optBoolean("onBalcony")) runCatching { setCamera(true) }
                    // Skips the generic event at the end, since "connected" was already emitted
                    // with "resumed" set.
                    return
                }
            }
            "removed" -> {
                event(name, data, id)
                closeCall(false)
                return
            }
            "entry-denied" -> {
                val failure = JSONObject(data)
                // Only a closed-connection message with no ban, received while connected, leads to
                // a rejoin; any other denial closes the call.
                if (connection.isNotEmpty() && !failure.has("ban") && failure.optString("message") == "Соединение с комнатой закрыто. Войдите снова.") {
                    val previous = lastState
                    val me = previous?.let { runCatching { JSONObject(it).optJSONObject("me") }.getOrNull() }
                    // The missing "onBalcony" key counts as balcony, so "stage" is true only when
                    // the last state explicitly showed the user off it.
                    rejoin = JSONObject()
                        .put("stage", me != null && !me.optBoolean("onBalcony", true))
                        .put("mic", desiredMic)
                        .put("camera", desiredCamera)
                    // With connection empty, the next "connected" event finds rejoin set and
                    // restores stage, microphone and camera.
                    connection = ""
                    destroyMedia()
                    eventCall?.cancel()
                    return
                }
                event(name, data, id)
                closeCall(false)
                return
            }
            "stop-mic" -> {
                invalidateMicrophoneIntent()
                room?.localParticipant?.setMicrophoneEnabled(false)
                emitMedia()
                event(name, data, id)
                return
            }
            "stop-camera" -> {
                desiredCamera = false
                cameraProcessor?.pause()
                room?.localParticipant?.setCameraEnabled(false)
                emitMedia()
                event(name, data, id)
                return
            }
        }
        event(name, data, id)
    }

    companion object { private var instance: CallService? = null
        fun getInstance(): CallService? = instance }
}
