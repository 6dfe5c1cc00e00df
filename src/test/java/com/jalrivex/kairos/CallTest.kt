package com.jalrivex.kairos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.WindowManager
import com.jalrivex.kairos.host.HostPage
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CallTest : AppTest() {
    private fun ended() = page.dispatched().firstOrNull { it.optString("kind") == "ended" }

    @Test
    fun roomEventsReachThePageUntilTheCallIsClosed() {
        start("erin")
        val call = join("g1")
        val connection = call.status().getString("connection")
        assertEquals(connection, JSONObject(events("connected").single().getString("data")).getString("connection"))
        val state = HostPage.until { events("state").singleOrNull() }
        assertEquals("erin", JSONObject(state.getString("data")).getJSONObject("me").getString("user_id"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        service.raise("g1", "erin", "stop-mic", JSONObject().put("by", "host"))
        HostPage.until { events("stop-mic").singleOrNull() }
        assertEquals(true, page.call("close", JSONObject().put("connection", connection)).getJSONObject("result").getBoolean("accepted"))
        assertEquals(connection, HostPage.until { ended() }.getString("closedConnection"))
        assertEquals(null, CallService.instance?.takeIf { it.hasActiveCall })
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun removalDenialNotificationEndAndTaskRemovalEndTheCall() {
        start("fay")
        join("g2")
        service.raise("g2", "fay", "removed", JSONObject().put("message", "Вас удалили."))
        HostPage.until { ended() }
        stopped()
        assertEquals(1, events("removed").size)

        page.dispatched().size.also { join("g3", "s2") }
        service.raise("g3", "fay", "entry-denied", JSONObject().put("message", "Комната закрыта.").put("ban", true))
        HostPage.until { events("entry-denied", "s2").singleOrNull() }
        HostPage.until { page.dispatched().firstOrNull { it.optString("closedStream") == "s2" } }
        stopped()

        val end = join("g4", "s3")
        end.onStartCommand(Intent(activity, CallService::class.java).setAction("END"), 0, 3)
        HostPage.until { page.dispatched().firstOrNull { it.optString("closedStream") == "s3" } }
        stopped()

        val removed = join("g5", "s4")
        removed.onTaskRemoved(null)
        HostPage.until { page.dispatched().firstOrNull { it.optString("closedStream") == "s4" } }
    }

    @Test
    fun mediaCommandsFollowTheRoomsRulesUpToLiveKit() {
        start("gus")
        val call = join("g6")
        val connection = call.status().getString("connection")
        fun args() = JSONObject().put("connection", connection)
        assertEquals("{}", page.call("personal-blocks", args().put("blockedUserIds", JSONArray().put("hal"))
            .put("personalBlocksRevision", 1)).getJSONObject("result").toString())
        assertTrue(page.call("personal-blocks", args().put("blockedUserIds", JSONArray())
            .put("personalBlocksRevision", 1)).getString("error").startsWith("Список блокировок изменился"))
        assertEquals(connection, page.call("camera-background", args().put("mode", "blur")).getJSONObject("result").getString("connection"))
        service.member("g6", "gus").photoTrusted = false
        assertTrue(page.call("camera-background", args().put("mode", "blur")).getString("error").startsWith("Размытие недоступно"))
        assertTrue(page.call("camera-background", args().put("mode", "sepia")).has("error"))
        assertEquals("disconnected", page.call("music-mode", args().put("enabled", true)).getJSONObject("result").getString("state"))
        assertTrue(page.call("mic", JSONObject().put("enabled", true).put("connection", "stale")).has("error"))

        // The host has not let this seat speak: refused before any permission prompt.
        service.member("g6", "gus").canSpeak = false
        assertEquals("Ведущий отключил ваш микрофон.",
            page.call("mic", args().put("enabled", true).put("userInitiated", true)).getString("error"))
        service.member("g6", "gus").canSpeak = true
        // Allowed: Android's prompt opens, and a denial is reported with its code.
        val mic = checkNotNull(page.post("mic", args().put("enabled", true).put("userInitiated", true)))
        HostPage.until { shadowOf(activity).lastRequestedPermission?.takeIf { Manifest.permission.RECORD_AUDIO in it.requestedPermissions } }
        activity.onRequestPermissionsResult(31, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("capture_permission_denied", page.reply(mic).getString("errorCode"))

        // What "adb shell dumpsys activity service CallService" prints.
        val dump = StringWriter().also {
            CallService::class.java.getDeclaredMethod("dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java)
                .apply { isAccessible = true }.invoke(call, FileDescriptor(), PrintWriter(it), null)
        }.toString()
        assertTrue(dump.startsWith("Microphone timing samples:"))
        assertTrue(dump.contains("stage=authority ") && dump.contains("stage=bridge_on_total "))
    }
}
