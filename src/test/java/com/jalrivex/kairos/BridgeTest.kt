package com.jalrivex.kairos

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeTest : AppTest() {
    @Test
    fun trustedMainFrameCommandsAreAnsweredByIdAndOthersAreDropped() {
        start()
        // Answered through the activity and MainActivity.emit.
        assertEquals("disconnected", page.call("status").getJSONObject("result").getString("state"))
        // close is answered inline through the calling frame's proxy.
        assertEquals(false, page.call("close", JSONObject().put("connection", "x")).getJSONObject("result").getBoolean("accepted"))
        assertTrue(page.call("no-such-command").getString("error").isNotEmpty())
        val before = page.received().size
        assertNotNull(page.post("status", mainFrame = false))
        assertNotNull(page.post("status", id = "not-a-number"))
        assertNotNull(page.post("status", JSONObject().put("pad", "x".repeat(131_072))))
        assertNull(page.post("status", origin = "https://elsewhere.example"))
        Thread.sleep(200)
        com.jalrivex.kairos.host.HostPage.until { true }
        assertEquals(before, page.received().size)
    }
}
