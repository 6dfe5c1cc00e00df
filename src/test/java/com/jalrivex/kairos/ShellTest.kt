/*
 * Starts MainActivity through AppTest and checks the WebView setup. It checks that the home page
 * loads with JavaScript on, that exactly one start script and the bridge are limited to the
 * service origin, and that notification permission is asked for on API 33 and above. A second test
 * reports the WebView feature as missing and expects the update text in place of the web view,
 * with no view retained.
 */
package com.jalrivex.kairos

import android.os.Build
import android.view.ViewGroup
import android.widget.TextView
import com.jalrivex.kairos.host.ShadowWebViewCompat
import com.jalrivex.kairos.host.ShadowWebViewFeature
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShellTest : AppTest() {
    @Test
    fun startLoadsHomeWithBridgeAndStartScripts() {
        val activity = start(signedIn = null)
        assertEquals(CallPolicy.HOME, activity.web.url)
        assertTrue(activity.web.settings.javaScriptEnabled)
        // Exactly one start script is registered, and only for the service origin.
        val (script, origins) = ShadowWebViewCompat.startScripts(activity.web).single()
        assertEquals(setOf(CallPolicy.ORIGIN), origins)
        assertTrue(script.contains("\"osName\":\"Android\"") && script.contains("__jalriVexRestoreViewport"))
        assertEquals(setOf(CallPolicy.ORIGIN), ShadowWebViewCompat.listener(activity.web, "KairosBridge")!!.origins)
        // Below API 33 the notification permission does not exist, so the check passes there.
        assertTrue(Build.VERSION.SDK_INT < 33 ||
            "android.permission.POST_NOTIFICATIONS" in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun anOldWebViewGetsTheUpdateTextInstead() {
        ShadowWebViewFeature.current = false
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            // The update text is the last child of the content root.
            assertTrue((root.getChildAt(root.childCount - 1) as TextView).text.startsWith("Для KAIROS обновите"))
            assertNull(MainActivity.retainedWeb)
        } finally {
            // Restored so that later tests get a working WebView.
            ShadowWebViewFeature.current = true
        }
    }
}
