package com.jalrivex.kairos

import android.webkit.CookieManager
import com.jalrivex.kairos.host.HostPage
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class AccountTest : AppTest() {
    private fun stored() = KeystoreAppDeviceStore(activity).read()

    @Test
    fun deviceSessionEnrolsRestoresAndLogsOut() {
        start("carol")
        page.call("auth-sync")
        val credential = stored()!!
        assertEquals("carol", credential.userId)
        assertEquals(listOf(credential.deviceToken), service.deviceTokens("carol"))
        // The page's cookie is gone: maintenance restores the session from the device token.
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals("carol", page.call("auth-maintain").getJSONObject("result").getString("userId"))
        assertTrue(CookieManager.getInstance().getCookie(CallPolicy.ORIGIN).startsWith("session="))
        // Logout: prepared, the page signs out, then cleared; the token is revoked on the service.
        val attempt = page.call("auth-logout-prepare").getJSONObject("result").getString("attempt")
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(true, page.call("auth-clear", JSONObject().put("attempt", attempt)).getJSONObject("result").getBoolean("cleared"))
        assertNull(stored())
        HostPage.until { service.deviceTokens("carol").isEmpty().takeIf { it } }
    }

    @Test
    fun maintenanceIsAskedEveryMinuteUntilThePageMaintains() {
        start("alice")
        fun asked() = page.dispatched().count { it.optString("kind") == "auth-maintenance" }
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals(1, asked())
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals(2, asked())
        page.call("auth-maintain")
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals(2, asked())
    }
}
