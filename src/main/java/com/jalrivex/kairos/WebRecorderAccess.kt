/*
 * Grants at most one audio-capture permission per user action. begin records a 32-character hex id
 * for a document, and arm opens a 5-second window once audio is granted. consume answers a WebView
 * permission request by spending that window, whether or not the request succeeds. Only one intent
 * exists at a time, and cancel clears it, optionally only when the id matches.
 */
package com.jalrivex.kairos

import android.os.SystemClock
import android.webkit.PermissionRequest

/** One-call document-scoped microphone authorization bridge. */
class WebRecorderAccess(
    private val foreground: () -> Boolean,
    private val audioGranted: () -> Boolean,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    private data class Intent(val id: String, val document: Long, var until: Long = 0)

    private var intent: Intent? = null

    fun begin(id: String, document: Long, userInitiated: Boolean): Boolean {
        val valid = userInitiated && id.matches(Regex("[a-f0-9]{32}")) && foreground()
        if (!valid || intent != null) return false
        intent = Intent(id, document)
        return true
    }

    fun current(id: String, document: Long): Boolean =
        intent?.let { it.id == id && it.document == document } == true

    fun arm(id: String, document: Long): Boolean {
        if (!current(id, document) || !foreground() || !audioGranted()) return false
        // The deadline is taken from the injected clock, elapsedRealtime by default, and calling
        // arm again reopens the window.
        intent!!.until = clock() + 5_000L
        return true
    }

    fun consume(origin: String, resources: Array<String>, document: Long): Boolean {
        val active = intent ?: return false
        val allowed = active.until
        // The window is reset before the checks, so any consume, even a rejected one, uses it up;
        // the intent stays until cancel.
        active.until = 0
        return active.document == document && allowed > clock() &&
            CallPolicy.trusted(origin) && foreground() && audioGranted() &&
            resources.size == 1 && resources[0] == PermissionRequest.RESOURCE_AUDIO_CAPTURE
    }

    fun cancel(id: String? = null): String? {
        val active = intent ?: return null
        if (id != null && active.id != id) return null
        intent = null
        return active.id
    }
}
