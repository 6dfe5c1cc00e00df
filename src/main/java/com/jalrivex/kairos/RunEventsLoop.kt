/*
 * Parses a blocking OkHttp response as server-sent events, assembling frames from event, id and
 * data lines and passing each to CallService on the main thread.
 */
package com.jalrivex.kairos

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call

// Reads the server-sent event stream line by line while the epoch stays current.
internal suspend fun runEventsLoop(
    call: Call,
    service: CallService,
    ownEpoch: Int,
) {
    call.execute().use { response ->
        if (!response.isSuccessful) throw ApiFailure(response.code, "Не удалось восстановить доступ к комнате.")
        val source = response.body?.source() ?: throw IOException("Нет ответа комнаты")
        var eventName = "message"
        var eventId = ""
        val data = StringBuilder()
        // The epoch is checked only between lines, so a stale loop stops after its next read.
        while (service.current(ownEpoch)) {
            val line = source.readUtf8Line() ?: break
            if (line.length > 1048576 || data.length > 2097152) {
                throw IOException("Ответ комнаты слишком велик")
            }
            when {
                // A blank line closes a frame; name and id reset even if no data arrived.
                line.isEmpty() -> {
                    if (data.isNotEmpty()) {
                        // Only the last appended newline is dropped: data:a then data:b yields a,
                        // newline, b.
                        val payload = data.toString().removeSuffix("\n")
                        withContext(Dispatchers.Main) { service.receiveEvent(eventName, payload, eventId, ownEpoch) }
                        data.clear()
                    }
                    eventName = "message"
                    eventId = ""
                }
                // Lines matching no prefix, such as colon comments, are ignored.
                line.startsWith("event:") -> eventName = line.substring(6).trim()
                line.startsWith("id:") -> eventId = line.substring(3).trim()
                line.startsWith("data:") -> data.append(line.substring(5).removePrefix(" ")).append('\n')
            }
        }
    }
}
