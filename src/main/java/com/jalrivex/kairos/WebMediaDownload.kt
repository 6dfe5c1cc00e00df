/*
 * Handles saving one piece of web media at a time. begin checks the MIME type, URL, page and
 * cookie, stores a Pending record and launches a create-document picker under that record's
 * request code. take matches the picker result to the record and promotes it to active. fetch then
 * streams the URL into a temp file, and complete releases the active slot. cancel flags and drops
 * both records and aborts any running call. Calls must run in the order begin, take, fetch,
 * complete, and only one pending or active record can exist.
 */
package com.jalrivex.kairos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** Streams only the exact media identity selected from the WebView. */
class WebMediaDownload(private val http: OkHttpClient = client()) {
    /**
     * cancelled is volatile so that a cancel() on another thread is seen by fetch's read loop.
     */
    data class Pending(val code: Int, val url: String, val page: String, val cookie: String, val mime: String, val document: Any) {
        @Volatile var cancelled = false
    }

    /**
     * Only these lowercased base MIME types are accepted, and each one's value becomes the
     * picker's suggested file name.
     */
    private val types = mapOf("audio/webm" to "audio.webm", "audio/mp4" to "audio.m4a",
        "video/webm" to "video.webm", "video/mp4" to "video.mp4", "image/jpeg" to "photo.jpg")
    /**
     * Request codes run from 8192 up to 12287, after which begin refuses, so one instance handles
     * at most 4096 requests.
     */
    private var nextCode = 8192
    private var pending: Pending? = null
    private var active: Pending? = null
    @Volatile private var call: Call? = null

    fun begin(
        url: String,
        page: String,
        cookie: String,
        mime: String,
        document: Any,
        launch: (Intent, Int) -> Unit,
    ): Boolean {
        // Parameters are dropped and case is folded, so "Video/MP4; codecs=x" becomes "video/mp4"
        // and gets the title "video.mp4"; an unlisted type returns false at the lookup.
        val name = mime.substringBefore(';').lowercase()
        val unavailable = pending != null || active != null || nextCode >= 12288
        val rejected = !allowed(url) || !CallPolicy.trusted(page) || cookie.isBlank()
        val title = types[name] ?: return false
        if (unavailable || rejected) return false
        // nextCode advances only for accepted requests, and it is not rolled back if the launch
        // fails.
        val record = Pending(nextCode++, url, page, cookie, name, document)
        pending = record
        return try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(name).putExtra(Intent.EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            launch(intent, record.code)
            true
        } catch (_: Exception) {
            // Releasing the slot on a launch failure lets a later begin succeed.
            pending = null
            false
        }
    }

    fun owns(code: Int) = pending?.code == code

    fun take(code: Int, result: Int, data: Intent?, document: Any?, cookie: String): Pair<Pending, Uri?>? {
        // A mismatched code leaves pending alone, but a matching one is cleared even when
        // validation fails, so a rejected result ends that request.
        val record = pending?.takeIf { it.code == code } ?: return null
        pending = null
        val target = data?.data
        // The document must be the very same object passed to begin (===), not just an equal one.
        val valid = result == Activity.RESULT_OK && document === record.document &&
            cookie == record.cookie && target?.scheme == "content"
        if (!valid) return null
        active = record
        return record to target
    }

    fun fetch(request: Pending, directory: File): File {
        check(!request.cancelled && allowed(request.url)) { "Check failed." }
        val temp = File.createTempFile("chat-download-", ".tmp", directory)
        try {
            val next = http.newCall(
                Request.Builder().url(request.url).get()
                    .header("Cookie", request.cookie)
                    .header("Origin", CallPolicy.ORIGIN)
                    .header("Referer", request.page)
                    .build(),
            )
            // The call is published so that cancel() can abort the blocking execute; the re-check
            // just after it covers a cancel that ran before call was set.
            call = next
            if (request.cancelled) throw IOException("Cancelled")
            next.execute().use { answer ->
                if (answer.code != 200) throw IOException("Attachment unavailable")
                val body = answer.body ?: throw IOException("Empty response")
                if (body.contentType()?.toString()?.substringBefore(';') != request.mime) throw IOException("Unexpected file type")
                // 256L shl 20 is 268,435,456 bytes; an unknown length (-1) passes here and is
                // capped by the byte counter in the loop.
                if (body.contentLength() > 256L shl 20) throw IOException("File too large")
                var count = 0L
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(32_768)
                        while (true) {
                            if (request.cancelled) throw IOException("Cancelled")
                            val read = input.read(buffer)
                            if (read < 0) break
                            count += read
                            if (count > 256L shl 20) throw IOException("File too large")
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Zero bytes always fail, and when the server declared a length, the byte count
                // must equal it.
                if (count == 0L || (body.contentLength() >= 0 && count != body.contentLength())) throw IOException("Incomplete file")
            }
            return temp
        } catch (error: Exception) {
            // The temp file is deleted on any failure before the error is rethrown; on success the
            // caller owns it.
            temp.delete()
            throw error
        } finally {
            call = null
        }
    }

    fun complete(request: Pending) {
        // The identity check keeps a stale request from clearing a newer active one.
        if (active === request) active = null
    }

    fun cancel() {
        pending?.cancelled = true
        pending = null
        active?.cancelled = true
        active = null
        call?.cancel()
    }

    companion object {
        /**
         * Because redirects are not followed, the only URL fetched is the one that allowed()
         * approved.
         */
        fun client() = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.MINUTES).build()

        /**
         * "/api/groups/a1/media/b2" and "/x/api/direct/a/media/b" match. A query, a fragment,
         * percent-encoding (where rawPath differs from path) or an unparsable URI all give false.
         */
        fun allowed(url: String) = runCatching {
            val uri = URI(url)
            CallPolicy.trusted(url) && uri.rawQuery == null && uri.rawFragment == null &&
                uri.rawPath == uri.path &&
                uri.path.matches(Regex("/(?:[a-zA-Z0-9_-]+/)?api/(?:groups|direct)/[a-zA-Z0-9_-]+/media/[a-zA-Z0-9_-]+"))
        }.getOrDefault(false)
    }
}
