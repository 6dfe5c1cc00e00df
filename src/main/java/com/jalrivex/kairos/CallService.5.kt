package com.jalrivex.kairos

import android.app.Service
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Call

class CallService : Service() {
    /**
     * A zero call timeout lets the event stream stay open indefinitely, while the 45-second read
     * timeout still ends a stalled stream.
     */
    private val eventHttp = http.newBuilder()
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    private var epoch = 0
    private var connection = ""
    private var ended = false
    private var eventCall: Call? = null
    private var disconnectedSince: Long? = null

    private suspend fun eventsLoop(url: String, ownEpoch: Int) {
        var failures = 0
        while (current(ownEpoch)) {
            try {
                val builder = request(url).newBuilder()
                // Resume the event stream after the last event already seen
                if (connection.isNotEmpty()) builder.header("Last-Event-ID", connection)
                val call = eventHttp.newCall(builder.build())
                eventCall = call
                withContext(Dispatchers.IO) { readEvents(call, this@CallService, ownEpoch) }
            } catch (e: ApiFailure) {
                // Non-fatal API failures and I/O errors fall through to the retry below.
                if (CallPolicy.fatalStatus(e.status)) {
                    finishDenied(e.message ?: "Доступ завершён.")
                    return
                }
            } catch (_: IOException) {
            }
            if (!current(ownEpoch)) break

            // Keeps the time of the first failure, so the 10-minute limit counts the whole outage
            // rather than each retry.
            val began = disconnectedSince ?: SystemClock.elapsedRealtime().also { disconnectedSince = it }
            if (SystemClock.elapsedRealtime() - began >= 10 * 60 * 1000L) {
                finishDenied("Интернет не восстановился за 10 минут. Откройте комнату снова.")
                return
            }
            refreshForeground("Нет связи. Повторяем подключение…")
            // The first retry uses retryDelay(0), and each later retry passes a count one higher.
            delay(CallPolicy.retryDelay(failures++))
        }
    }

    private fun current(ownEpoch: Int) = !ended && epoch == ownEpoch

}
