/*
 * Starts the app shell as kim and checks that the system bars come back on a swipe. It then joins
 * call g8 and checks that the mini window will not open without video, and that exit data built by
 * another scope is refused. Finally, delivering the call's own exit intent to the service makes
 * the page receive an ended event.
 */
package com.jalrivex.kairos

import android.content.Intent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.jalrivex.kairos.host.HostPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MiniWindowTest : AppTest() {
    @Test
    fun miniWindowExitEndsItsOwnCallOnly() {
        start("kim")
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(activity.window, activity.window.decorView).systemBarsBehavior)
        val call = join("g8")
        // Without video there is nothing to show in a mini window.
        assertFalse(activity.miniWindow!!.enter())
        val exit = call.pipExitIntent("ab".repeat(16))!!
        assertFalse(call.acceptsPipExit(Intent(exit).setData(PipExitScope().data(0, "ab".repeat(16)))))
        call.onStartCommand(exit, 0, 2)
        HostPage.until { page.dispatched().firstOrNull { it.optString("kind") == "ended" } }
    }
}
