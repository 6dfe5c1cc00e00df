package com.jalrivex.kairos

import android.app.Service
import android.os.PowerManager
import io.livekit.android.room.Room
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class CallService : Service() {
  companion object {
    // The running service, if any.
    var instance: CallService? = null
      private set
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  var room: Room? = null
    private set
  private var roomBase = ""
  private var stream = ""
  private var connection = ""
  private var wake: PowerManager.WakeLock? = null
  private var voiceWanted = false
  private var epoch = 0
  private var eventJob: Job? = null
  private var heartbeatJob: Job? = null
  private var lastState: String? = null
  private var mediaLostSince: Long? = null
  private var ended = false

  suspend fun attachEvents(url: String, streamId: String) {
    val base = CallPolicy.roomBase(url)
    check(instance === this@CallService && !ended)
    // For the same room with a live event loop, only the stream is swapped and state is replayed,
    // with no reconnect.
    if (roomBase == base && connection.isNotEmpty() && eventJob?.isActive == true) {
      stream = streamId
      event("connected", JSONObject().put("connection", connection).put("resumed", true).toString(), connection)
      // Replay the last known state to the resumed stream.
      lastState?.let { event("state", it) } ; emitMedia(); return
    }
    // If a room is already attached, it is closed first and epoch must then have moved by exactly
    // that one step. Any other change means another attach or close ran meanwhile, and the check
    // below rejects this call.
    val removing = roomBase.isNotEmpty(); val expectedEpoch = epoch + if (removing) 1 else 0
    if (removing) closeTransport(true)
    currentCoroutineContext().ensureActive()
    check(instance === this@CallService && !ended && epoch == expectedEpoch) { "Соединение изменилось. Откройте комнату снова." }
    roomBase = base; stream = streamId; connection = ""; lastState = null
    epoch += 1
    MainActivity.refreshScreenAwake()
    // Both jobs capture this epoch and stop once it changes, so loops from an earlier attach exit
    // on their own.
    val ownEpoch = epoch
    eventJob = scope.launch { eventsLoop(url, ownEpoch) }
    heartbeatJob = scope.launch {
      var lastTickMillis = android.os.SystemClock.elapsedRealtime()
      while (isActive && !ended && epoch == ownEpoch) {
        delay(10_000)
        // Renew the wake lock once more than five minutes have passed since the last renewal.
        if (android.os.SystemClock.elapsedRealtime() - lastTickMillis > 300_000) {
          // Renewing after about five minutes leaves a margin before the ten-minute timeout.
          wake?.acquire(10 * 60 * 1000L)
          lastTickMillis = android.os.SystemClock.elapsedRealtime()
        }
        // An IOException is dropped and the heartbeat is retried on the next tick. Only fatal
        // statuses end the call.
        if (connection.isNotEmpty()) try { api("heartbeat") } catch (error: ApiFailure) {
          if (CallPolicy.fatalStatus(error.status)) { finishDenied(error.message ?: "Доступ завершён."); break }
        } catch (_: IOException) {}
        // While voice is wanted but not connected, keep retrying; give up after ten minutes
        // without it.
        if (current(ownEpoch) && voiceWanted && connection.isNotEmpty() &&
          (room?.state ?: Room.State.DISCONNECTED) == Room.State.DISCONNECTED) {
          if (mediaLostSince == null) mediaLostSince = android.os.SystemClock.elapsedRealtime()
          // The timer starts at the first disconnected tick and resets only after a successful
          // reconnect: 10 × 60 × 1000 = 600000 ms.
          if (android.os.SystemClock.elapsedRealtime() - mediaLostSince!! >= 10L * 60 * 1000) {
            finishDenied("Голосовая связь не восстановилась за 10 минут."); break
          }
          try { connectVoice(); restoreMedia(); mediaLostSince = null } catch (_: Exception) {}
        }
        repairCameraIfStalled()
      }
    }
  }

}
