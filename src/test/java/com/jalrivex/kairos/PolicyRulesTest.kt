/*
 * Tests the pure policy rules without Android. It covers which origins count as the service, which
 * event-stream addresses yield a room base, retry and reconnect delays, fit and fill framing with
 * a focal point, which presence notices are accepted, and how lobby text is scaled. Each assertion
 * states a worked value or lists inputs that must be refused.
 */
package com.jalrivex.kairos

import io.livekit.android.room.network.ReconnectContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyRulesTest {
    @Test
    fun onlyTheServiceOriginIsTrusted() {
        // The host and scheme are compared case-insensitively, and the explicit default port 443
        // is accepted.
        assertTrue(CallPolicy.trusted("https://CALLS.example:443/KAIROS"))
        // Refused inputs are null, plain http, a different port, user info, a lookalike host with
        // an extra suffix, and a host containing a space.
        listOf(null, "http://calls.example/", "https://calls.example:8443/", "https://user@calls.example/",
            "https://calls.example.evil/", "https://calls example/").forEach { assertFalse(it, CallPolicy.trusted(it)) }
    }

    @Test
    fun roomBaseTakesOnlyAnEventsAddressWithRecover() {
        // The result is the origin plus the group path, with /events and the query dropped.
        assertEquals("${CallPolicy.ORIGIN}/KAIROS/api/groups/Ab_1-x",
            CallPolicy.roomBase("https://calls.example/KAIROS/api/groups/Ab_1-x/events?recover=1"))
        // Refused: a missing recover flag, an extra parameter, a dot in the group id, and a
        // different host.
        listOf("https://calls.example/KAIROS/api/groups/a/events", "https://calls.example/KAIROS/api/groups/a/events?recover=1&x=2",
            "https://calls.example/KAIROS/api/groups/a.b/events?recover=1", "https://other.example/KAIROS/api/groups/a/events?recover=1")
            .forEach { url -> assertTrue(url, runCatching { CallPolicy.roomBase(url) }.isFailure) }
    }

    @Test
    fun retriesBackOffToTenSecondsAndStopAfterTenMinutes() {
        // Attempts at or below 0 wait 1 s, attempt 3 waits 7 s, and from attempt 4 on the wait
        // stays at 10 s.
        assertEquals(listOf(1_000L, 1_000L, 7_000L, 10_000L, 10_000L), listOf(-3, 0, 3, 4, 50).map(CallPolicy::retryDelay))
        // 403 counts as fatal and 500 does not.
        assertTrue(CallPolicy.fatalStatus(403) && !CallPolicy.fatalStatus(500))
        val policy = ConnectVoiceReconnectPolicy()
        // Attempt 2, one minute in, waits 4 s.
        assertEquals(4_000.milliseconds, policy.getNextRetryDelay(ReconnectContext(2, 1.minutes)))
        // Ten minutes in, null means give up.
        assertNull(policy.getNextRetryDelay(ReconnectContext(2, 10.minutes)))
    }

    @Test
    fun framingFitsFillsAndKeepsTheFocalPointInside() {
        // Fit: 1920x1080 in 1080x1920 is 1080 by 1080 * 1080 / 1920 = 607.5, rounded to 608. It is
        // centred at (1920 - 608) / 2 = 656.
        assertEquals(FrameRect(1080, 608, 0, 656), frameRect(1080, 1920, 1920, 1080, true, 1.0, 0.0, 0.0))
        // Fill: the height is 1920 and the width is 1920 * 1920 / 1080 = 3413; a focus of x 0
        // keeps left at 0.
        assertEquals(FrameRect(3413, 1920, 0, 0), frameRect(1080, 1920, 1920, 1080, false, 1.0, 0.0, 0.5))
        // A focus of x 1 shifts the picture fully left: 1080 - 3413 = -2333.
        assertEquals(-2333, frameRect(1080, 1920, 1920, 1080, false, 1.0, 1.0, 0.5).left)
        // Fill zoom stops at 4x, and a broken zoom counts as 1.
        assertEquals(frameRect(100, 100, 100, 100, false, 4.0, 0.5, 0.5), frameRect(100, 100, 100, 100, false, 9.0, 0.5, 0.5))
        // A NaN zoom with fit still gives the plain fitted width of 100.
        assertEquals(100, frameRect(100, 100, 100, 100, true, Double.NaN, 0.5, 0.5).width)
    }

    @Test
    fun presenceNoticesMustMatchAndExpireSoon() {
        val id = "0123abcd-0123-4567-89ab-0123456789ab"
        val body = JSONObject().put("id", id).put("expires", 1_300_000).put("roomId", "r").put("basePath", "/abc")
            .put("name", "Bob").put("roomTitle", "Room")
        // An expiry 300_000 after now is accepted.
        assertNotNull(PresencePush.details(body, id, now = 1_000_000))
        // 310_001 after now is too far ahead.
        assertNull(PresencePush.details(JSONObject(body.toString()).put("expires", 1_310_001), id, now = 1_000_000))
        // A base path with two segments, and a name containing a control character, are refused.
        assertNull(PresencePush.details(JSONObject(body.toString()).put("basePath", "/a/b"), id, now = 1_000_000))
        assertNull(PresencePush.details(JSONObject(body.toString()).put("name", "Bo\u0007b"), id, now = 1_000_000))
        // Notice ids must be lowercase.
        assertFalse(PresencePush.validNotice(id.uppercase()))
    }

    @Test
    fun lobbyTextIgnoresTheFontScaleAndOtherTextIsBounded() {
        assertEquals(100, LobbyTextScale.zoom(true, 3f))
        // Outside the lobby, 9 is held down to 300, and NaN falls back to 100.
        assertEquals(300, LobbyTextScale.zoom(false, 9f))
        assertEquals(100, LobbyTextScale.zoom(false, Float.NaN))
        // A small-text scale below 1 is raised to 1.
        assertEquals(1f, LobbyTextScale.smallText(0.8f))
    }
}
