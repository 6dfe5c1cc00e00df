package com.jalrivex.kairos

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class CallService : Service() {
    companion object {
        var instance: CallService? = null
            private set
    }

    private var cameraRecoveryPending = false
    private var desiredCamera = false
    private var ended = false
    private var epoch = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * With redirects off, every URL fetched has passed the trusted check in request. A 3xx reply
     * surfaces as an ApiFailure.
     */
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(18, TimeUnit.SECONDS).callTimeout(22, TimeUnit.SECONDS).followRedirects(false).build()

    private var roomBase = ""
    private var stream = ""
    private var connection = ""
    private var foregroundTypes = 0

    private fun dispatchEnd(intent: Intent): Boolean {
        // An END intent carrying data belongs to a picture-in-picture exit and must still match it.
        val scoped = intent.data != null
        // A data-carrying END that does not match the current PiP exit is refused without
        // scheduling anything.
        if (scoped && !acceptsPipExit(intent)) return false
        // Capture the epoch now so that an END that runs after a newer call has started (epoch
        // changed) is ignored instead of closing that call.
        val eventEpoch = epoch
        scope.launch {
            // Everything is re-checked inside the coroutine: the service instance, the ended flag,
            // the epoch and the PiP match may all change before it runs.
            if (instance !== this@CallService || ended || epoch != eventEpoch || scoped && !acceptsPipExit(intent)) return@launch
            if (scoped) MainActivity.finishExitedPip(this@CallService)
            closeCall(send = true)
        }
        return true
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the task from Recents ends the call.
        scope.launch { closeCall(send = true) }
        super.onTaskRemoved(rootIntent)
    }

    private fun refreshForeground(text: String = "Разговор продолжается при сворачивании") {
        // Distinct request codes keep the open and END PendingIntents from overwriting each other.
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val end = PendingIntent.getService(this, 2, Intent(this, CallService::class.java).setAction("END"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = NotificationCompat.Builder(this, "call")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("KAIROS · разговор")
            .setContentText(text)
            .setContentIntent(open)
            // Ongoing while the conversation is active, and silent on updates.
            .setOngoing(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text. Чтобы отключить микрофон и камеру, нажмите «Завершить разговор»."))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Завершить разговор", end)
            .build()
        // The same notification id means each refresh replaces the notification and re-declares
        // the current types.
        ServiceCompat.startForeground(this, 71, note, foregroundTypes)
    }

    fun allowCapture(camera: Boolean) {
        // Capture can only be enabled while the Activity is visible.
        if (!MainActivity.visible) kotlin.error("Откройте KAIROS, чтобы включить устройство.")
        val permission = if (camera) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) kotlin.error("Доступ к устройству не разрешён.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Types are only OR-ed in here, so enabling the camera keeps an earlier microphone
            // type. Below Android R the value stays 0.
            foregroundTypes =
                if (camera) foregroundTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                else foregroundTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        refreshForeground()
    }

    /**
     * Re-checks with the room that this seat may still use the camera or
     * microphone. Permission alone never authorises capture.
     */
    suspend fun requireCaptureAuthority(camera: Boolean, expectedConnection: String) {
        requireConnection(expectedConnection)
        val ownEpoch = epoch
        val state = api("", JSONObject(), method = "GET")
        // The GET suspends, so the connection and epoch are checked again afterwards. A reply for
        // an earlier connection must not authorise capture.
        requireConnection(expectedConnection)
        if (!current(ownEpoch)) kotlin.error("Соединение изменилось. Дождитесь восстановления комнаты.")
        val me = state.optJSONObject("me") ?: kotlin.error("Не удалось проверить разрешение комнаты.")
        val ownSeatOnBalcony = me.optBoolean("onBalcony")
        val allowed = if (camera) me.allowed("can_camera") else me.allowed("can_speak")
        // A balcony seat is refused even when the can_camera or can_speak flag allows it.
        if (ownSeatOnBalcony || !allowed) {
            kotlin.error(
                if (camera) "Ведущий отключил вашу камеру."
                else "Ведущий отключил ваш микрофон.",
            )
        }
    }

    fun cancelCapturePermissionIntent(camera: Boolean) {
        // A cancelled permission sheet drops the matching capture intent.
        if (camera) {
            desiredCamera = false
            cameraRecoveryPending = false
        } else {
            invalidateMicrophoneIntent()
        }
    }

    private fun emit(value: JSONObject) = MainActivity.emit(value)

    private fun event(name: String, data: String, eventId: String = "") {
        // Events are dropped while no stream is set.
        if (stream.isEmpty()) return
        emit(JSONObject().put("stream", stream).put("name", name).put("data", data).put("lastEventId", eventId))
    }

    private fun error(message: String) = emit(JSONObject().put("kind", "error").put("message", message))

    private fun request(url: String, method: String = "GET", body: JSONObject? = null): Request {
        require(CallPolicy.trusted(url))
        val outbound =
            Request.Builder()
                .url(url)
                .header("Origin", "https://callroom.example")
                .header("User-Agent", "Example-KAIROS-Android/0.1")
        CookieManager.getInstance().getCookie("https://callroom.example")?.let { outbound.header("Cookie", it) }
        // Non-POST requests go out as GET with no body, whatever payload is passed.
        if (method == "POST") outbound.post((body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        return outbound.build()
    }

    private suspend fun api(action: String, payload: JSONObject = JSONObject(), method: String = "POST"): JSONObject {
        // Snapshot the room and connection before switching threads, so the request matches the
        // state at call time.
        val base = roomBase
        val expectedConnection = connection
        if (base.isEmpty()) kotlin.error("Сначала войдите в комнату.")
        // This mutates the caller's payload. Only POST carries the connection.
        if (method == "POST") payload.put("connection", expectedConnection)
        return withContext(Dispatchers.IO) {
            val outbound = request(if (action.isEmpty()) base else "$base/$action", method, payload)
            http.newCall(outbound).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A non-JSON body becomes an empty object. A failure then falls back to the
                // default message, and a success returns {}.
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) {
                    throw ApiFailure(
                        response.code,
                        json.optString("error", json.optString("message", "Соединение временно недоступно.")),
                    )
                }
                json
            }
        }
    }

}
