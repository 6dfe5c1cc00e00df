/*
 * Maps a GET request for one of a fixed set of paths on a URL that CallPolicy.trusted accepts to a
 * bundled asset under local-ui and its MIME type. It does this only when preview is enabled. Any
 * other request, or a URL that cannot be parsed, yields null.
 */
package com.jalrivex.kairos

import java.net.URI

internal object LocalUiPreview {
    fun assetFor(url: String, method: String, enabled: Boolean): Resource? {
        if (!enabled || method != "GET" || !CallPolicy.trusted(url)) return null
        // Only the raw path is compared, so a query string such as "?v=2" does not affect the
        // match. An invalid URI gives null.
        val path = runCatching { URI(url).rawPath }.getOrNull() ?: return null
        val asset = when (path) {
            "/pilot.css" -> "pilot.css"
            "/translations.js" -> "translations.js"
            "/speech-activity.js" -> "speech-activity.js"
            "/speaker-layout.js" -> "speaker-layout.js"
            "/audio-opus.js" -> "audio-opus.js"
            "/attachments.js" -> "attachments.js"
            "/chat-photo-viewer.js" -> "chat-photo-viewer.js"
            "/profile-presence.js" -> "profile-presence.js"
            "/user-safety.css" -> "user-safety.css"
            "/user-safety.js" -> "user-safety.js"
            "/app-version.js" -> "app-version.js"
            "/pilot.js" -> "pilot.js"
            "/direct-messages.css" -> "direct-messages.css"
            "/direct-messages.js" -> "direct-messages.js"
            "/bible-search-core.js" -> "bible-search-core.js"
            "/bible-search-worker.js" -> "bible-search-worker.js"
            "/bible-search.js" -> "bible-search.js"
            "/bible-reader.js" -> "bible-reader.js"
            "/bible-highlights.js" -> "bible-highlights.js"
            "/bible-reading-sync.js" -> "bible-reading-sync.js"
            else -> return null
        }
        // Only names ending in ".css" get text/css. Every other listed asset is served as
        // JavaScript.
        return Resource("local-ui/$asset", if (asset.endsWith(".css")) "text/css" else "application/javascript")
    }

    data class Resource(val asset: String, val mime: String)
}
