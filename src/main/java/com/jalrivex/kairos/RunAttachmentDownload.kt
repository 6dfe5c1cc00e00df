/*
 * Downloads a pending web media request in two stages: a background fetch into the cache
 * directory, then a chunked copy to the chosen Uri. Between stages and on every chunk it checks
 * coroutine cancellation and the request's cancelled flag.
 */
package com.jalrivex.kairos

import android.net.Uri
import android.webkit.CookieManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Fetches the pending download into the cache directory and copies it to [destination] while the
 * request is still current. The cached file is removed and the request completed in every case.
 */
internal suspend fun MainActivity.runAttachmentDownload(request: WebMediaDownload.Pending, destination: Uri) {
    var fetched: File? = null
    try {
        withContext(Dispatchers.IO) { fetched = MainActivity.mediaDownload.fetch(request, cacheDir) }
        currentCoroutineContext().ensureActive()
        // The fetch can take a while, so writing goes ahead only if the request is uncancelled and
        // still belongs to the current web view.
        check(!request.cancelled && request.document === web)
        val cookie = CookieManager.getInstance().getCookie(CallPolicy.ORIGIN) ?: ""
        // The origin's cookie must be unchanged since the request was captured.
        check(cookie == request.cookie)
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates, so a shorter file leaves no stale bytes behind.
            contentResolver.openOutputStream(destination, "wt")?.use { output ->
                fetched!!.inputStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // Checking every 32 KiB chunk lets a cancel stop the copy partway.
                        ensureActive()
                        check(!request.cancelled)
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IllegalStateException("Destination unavailable")
        }
        downloadNotice(true)
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation propagates without a failure notice.
        throw cancelled
    } catch (e: Exception) {
        if (!request.cancelled) downloadNotice(false)
    } finally {
        // Stays null if the fetch threw, so there is nothing to delete.
        fetched?.delete()
        MainActivity.mediaDownload.complete(request)
    }
}
