/*
 * Holds at most one outstanding WebView file request, launching either a document picker or a
 * camera capture and routing the activity result to the waiting callback. show replaces any
 * pending request, result matches it by request code and owning document, and cancel drops it. On
 * each of these paths the request is cleared, any capture is finished and the callback is answered
 * once. The companion helpers parse accepted types and vet the returned URIs.
 */
package com.jalrivex.kairos

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Tracks a single pending file chooser or capture request and validates the returned content URIs.
 */
internal class WebFileChooser {
    interface Capture {
        val intent: Intent
        fun result(resultCode: Int): Uri?
        fun finish(keep: Boolean)
    }

    private data class Request(
        val code: Int,
        val document: Any,
        val multiple: Boolean,
        val callback: ValueCallback<Array<Uri>>,
        var capture: Capture? = null,
    )

    /**
     * Request codes count up from 0x4000, and once past 0xffff show refuses every further request.
     */
    private var nextCode = 0x4000
    private var pending: Request? = null
    val capturing: Boolean get() = pending?.capture != null

    fun show(
        document: Any,
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
        createCapture: ((Boolean) -> Capture?)? = null,
        launch: (Intent, Int) -> Unit,
    ): Boolean {
        // Cancelling first answers any earlier callback with null, so a replaced request never
        // leaves its caller waiting.
        cancel()
        // Other modes, such as save, and exhausted codes are answered with null at once.
        if (params.mode !in arrayOf(WebChromeClient.FileChooserParams.MODE_OPEN, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) || nextCode > 0xffff) {
            callback.onReceiveValue(null)
            return true
        }
        val request = Request(nextCode++, document, params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, callback)
        // pending is set before launching, so a result delivered for this code can be matched.
        pending = request
        try {
            if (params.isCaptureEnabled) {
                val video = captureVideo(params.acceptTypes)
                    ?: error("Unsupported capture type")
                val capture = createCapture?.invoke(video)
                    ?: error("Capture unavailable")
                request.capture = capture
                launch(capture.intent, request.code)
                return true
            }
            val intent = params.createIntent()
            // Only get-content or open-document intents are allowed; anything else throws, and the
            // request is answered with null.
            check(intent.action == Intent.ACTION_GET_CONTENT || intent.action == Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.multiple)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            launch(intent, request.code)
        } catch (_: Exception) {
            // The identity check skips cleanup if launch has already resolved or replaced this
            // request.
            if (pending === request) {
                pending = null
                request.capture?.finish(false)
                callback.onReceiveValue(null)
            }
        }
        return true
    }

    fun result(code: Int, resultCode: Int, data: Intent?, document: Any?, readable: (Uri) -> Boolean): Boolean {
        val request = pending ?: return false
        if (request.code != code) return false
        pending = null
        val capture = request.capture
        // A result for a different document than the one that asked still consumes the request,
        // but it is answered with null, and any capture file is then deleted.
        val result = if (document !== request.document) {
            null
        } else if (capture != null) {
            runCatching { capture.result(resultCode)?.let { arrayOf(it) } }.getOrNull()
        } else {
            selected(resultCode, data, request.multiple, readable)
        }
        request.capture?.finish(result != null)
        request.callback.onReceiveValue(result)
        return true
    }

    fun cancel(document: Any? = null) {
        // With no document, any pending request is cancelled; otherwise only one owned by that
        // exact document is cancelled.
        this.pending?.takeIf { document == null || it.document === document }?.let {
            pending = null
            it.capture?.finish(false)
            it.callback.onReceiveValue(null)
        }
    }

    companion object {
        internal fun captureVideo(types: Array<String>): Boolean? {
            val accepted = types.flatMap { it.lowercase().split(',') }.map { it.trim() }
            if (accepted.any { it.startsWith("image/") || it in setOf(".jpg", ".jpeg", ".png", ".webp") }) return false
            if (accepted.any { it.startsWith("video/") || it in setOf(".mp4", ".webm", ".mov", ".avi") }) return true
            return null
        }

        internal fun selected(resultCode: Int, data: Intent?, multiple: Boolean, readable: (Uri) -> Boolean): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            return try {
                val uris = linkedSetOf<Uri>()
                // More than 128 clip items rejects the whole selection rather than truncating it.
                data.clipData?.let { clip ->
                    if (clip.itemCount > 128) return null
                    repeat(clip.itemCount) { clip.getItemAt(it).uri?.let(uris::add) }
                }
                // The single data URI is used only when the clip supplied none, and the linked set
                // drops duplicates while keeping their order.
                if (uris.isEmpty()) data.data?.let(uris::add)
                val result = (if (multiple) uris.toList() else uris.take(1)).takeIf { it.isNotEmpty() } ?: return null
                // One non-content, authority-less or unreadable URI rejects the entire result.
                if (result.any { it.scheme != ContentResolver.SCHEME_CONTENT || it.authority.isNullOrBlank() || !readable(it) }) null
                else result.toTypedArray()
            } catch (_: Exception) {
                null
            }
        }

        internal fun grantedContent(context: Context, uri: Uri): Boolean {
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
            val authority = uri.authority?.takeIf(String::isNotBlank) ?: return false
            // A provider counts as owned when it runs under this app's uid or its authority equals
            // the package name or starts with it plus a dot.
            val owned = context.packageManager.resolveContentProvider(authority, 0)?.applicationInfo?.uid == Process.myUid()
                || uri.authority == context.packageName
                || authority.startsWith("${context.packageName}.")
            // Returns true only for foreign content URIs that this process has been granted read
            // access to.
            return !owned && context.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

}
