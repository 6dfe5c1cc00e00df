/*
 * Sends account and app-session requests to one fixed origin and turns each reply into an
 * AppDeviceReply holding the status, the parsed JSON and the Set-Cookie values. request checks the
 * path and token, adds Origin, optional Cookie and Bearer headers, then suspends until the
 * asynchronous call finishes. Transport failures and unreadable replies both surface as an
 * IOException with a fixed message, while any status code comes back as an ordinary reply.
 */
package com.jalrivex.kairos

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class PlatformAppDeviceHttp : AppDeviceHttp {
    /**
     * Redirects are not followed, so a 3xx status is returned as is; the call timeout caps the
     * whole exchange at 8 seconds.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()
    /**
     * Only these exact strings pass the check below, so a path with any suffix or query is
     * rejected.
     */
    private val paths = setOf(
        "/api/me",
        "/api/auth/app-session/register",
        "/api/auth/app-session/restore",
        "/api/auth/app-session/revoke",
    )

    override suspend fun request(
        path: String,
        cookie: String?,
        deviceToken: String?,
    ): AppDeviceReply {
        require(path in paths) { "Недопустимый запрос аккаунта." }
        require(deviceToken == null || AppDeviceSession.validToken(deviceToken)) {
            "Не удалось подтвердить вход."
        }
        val builder = Request.Builder()
            .url("$SOURCE_ORIGIN$path")
            .header("Origin", SOURCE_ORIGIN)
        if (!cookie.isNullOrBlank()) {
            builder.header("Cookie", cookie)
        }
        deviceToken?.let { builder.header("Authorization", "Bearer $it") }
        // The profile read is sent as GET; every session path is a POST with an empty JSON object
        // body.
        if (path != "/api/me") {
            builder.post("{}".toRequestBody("application/json".toMediaType()))
        }
        val call = http.newCall(builder.build())
        // Cancelling the coroutine cancels the HTTP call, and the isActive checks below drop a
        // result that arrives after that.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IOException("Не удалось проверить вход приложения."),
                        )
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val reply = try {
                        response.use { current ->
                            val body = ByteArrayOutputStream()
                            current.body?.byteStream()?.use { stream ->
                                val chunk = ByteArray(4096)
                                while (true) {
                                    val read = stream.read(chunk)
                                    if (read < 0) break
                                    // At most 64 KiB is kept: a body of 65,537 bytes throws inside
                                    // the loop, and the catch below turns that into a read
                                    // failure.
                                    if (body.size() + read > 65_536) {
                                        throw IOException("Ответ аккаунта слишком большой.")
                                    }
                                    body.write(chunk, 0, read)
                                }
                            }
                            // A body that is not a JSON object, including an empty one, becomes an
                            // empty JSONObject instead of failing.
                            val json = runCatching { JSONObject(body.toString(Charsets.UTF_8.name())) }
                                .getOrDefault(JSONObject())
                            // Takes the first eight Set-Cookie headers and then drops those longer
                            // than 4096 characters, so fewer than eight may remain.
                            val cookies = current.headers
                                .values("Set-Cookie")
                                .take(8)
                                .filter { it.length <= 4096 }
                            AppDeviceReply(current.code, json, cookies)
                        }
                    } catch (error: Exception) {
                        null
                    }
                    if (continuation.isActive) {
                        if (reply == null) continuation.resumeWithException(
                            IOException("Не удалось прочитать ответ аккаунта."),
                        ) else continuation.resume(reply)
                    }
                }
            })
        }
    }

    private companion object {
        const val SOURCE_ORIGIN = CallPolicy.ORIGIN
    }
}
