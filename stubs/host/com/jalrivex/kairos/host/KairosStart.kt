// The start: runs the app in its host. Robolectric stands in for Android and launches MainActivity
// as the launcher would, the service replacement answers on loopback, and a short example plays the
// page's part: it signs in, sends the bridge a few commands and prints what the page receives.
package com.jalrivex.kairos.host

import android.content.Intent
import com.jalrivex.kairos.CallService
import com.jalrivex.kairos.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KairosStart {
    @Test
    fun start() {
        KairosService().use {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val shell = Robolectric.buildActivity(MainActivity::class.java, launch).setup().windowFocusChanged(true)
            val web = shell.get().web
            println("Loaded: " + HostPage.until { web.url })
            val page = HostPage(web)
            page.signIn("visitor")
            println("auth-sync -> " + page.call("auth-sync"))
            println("status -> " + page.call("status"))
            val room = "${KairosService.ORIGIN}/KAIROS/api/groups/welcome/events?recover=1"
            val events = checkNotNull(page.post("events", JSONObject().put("url", room).put("stream", "main")))
            // Android creates the foreground service that the shell starts.
            val started = HostPage.until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
            println("events -> " + page.reply(events))
            val connected = HostPage.until { page.dispatched().firstOrNull { it.optString("name") == "state" } }
            page.dispatched().filter { it.has("stream") }.forEach { println("event -> $it") }
            println("status -> " + page.call("status"))
            val connection = JSONObject(page.dispatched().first { it.optString("name") == "connected" }.getString("data")).getString("connection")
            println("close -> " + page.call("close", JSONObject().put("connection", connection)))
            println("event -> " + HostPage.until { page.dispatched().firstOrNull { it.optString("kind") == "ended" } })
            check(connected.has("data"))
            shell.pause().stop().destroy()
            CallService.instance?.onDestroy()
        }
    }
}
