/*
 * Checks call URLs against one fixed HTTPS origin and holds the retry delay table and the statuses
 * treated as fatal.
 */
package com.jalrivex.kairos

import java.net.URI
import java.net.URISyntaxException

object CallPolicy {
    const val ORIGIN = "https://calls.example"
    const val HOME = "$ORIGIN/KAIROS"
    const val RETRY_WINDOW_MS = 10 * 60_000L
    /**
     * Needs https, the fixed host in any case, the default or 443 port and no user info; null or
     * unparsable input gives false.
     */
    fun trusted(url: String?): Boolean = runCatching {
        val value = URI(url.orEmpty())
        value.scheme == "https" &&
            value.host.equals("calls.example", ignoreCase = true) &&
            (value.port == -1 || value.port == 443) &&
            value.rawUserInfo == null
    }.getOrDefault(false)

    @Throws(URISyntaxException::class)
    fun roomBase(url: String): String {
        require(trusted(url)) { "Недопустимый адрес комнаты" }
        val value = URI(url)
        val path = Regex(
            "/KAIROS/api/groups/[a-zA-Z0-9_-]+/events",
            RegexOption.IGNORE_CASE,
        )
        require(path.matches(value.path))
        // The query must be exactly recover=1; ".../groups/abc/events?recover=1" yields ORIGIN +
        // "/KAIROS/api/groups/abc".
        require(value.rawQuery == "recover=1")
        return ORIGIN + value.path.removeSuffix("/events")
    }

    /**
     * Attempts are clamped to 0..4, so attempt 7 gives 10_000 and a negative attempt 1_000.
     */
    fun retryDelay(attempt: Int): Long = longArrayOf(1_000L, 2_000L, 4_000L, 7_000L, 10_000L)[attempt.coerceIn(0, 4)]
    fun fatalStatus(status: Int): Boolean = status in listOf(401, 403, 404)
}
