/*
 * Runs presence notices end to end. After auth sync, alice enables presence. The fake service
 * records a push for her, and the real messaging service receives it and posts a notification.
 * Opening the notice by id returns its room title and clears the notification. A renewed token is
 * then registered so that later pushes go to it, and auto-init is left on.
 */
package com.jalrivex.kairos

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ShadowFirebaseMessaging
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PresenceTest : AppTest() {
    private fun messaging() = Robolectric.buildService(PresenceMessagingService::class.java).create().get()

    /**
     * Every push the fake service recorded is forwarded, as a RemoteMessage built from a Bundle of
     * its data, to the given messaging service.
     */
    private fun deliver(service: PresenceMessagingService) = this.service.pushes.toList().forEach { (_, data) ->
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
    }

    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun enabledPresenceShowsPushedNoticeAndOpensIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start("alice")
        page.call("auth-sync")
        // Presence is enabled only for the expected user, who must match the signed-in alice.
        val ready = page.call("presence-enable", JSONObject().put("userInitiated", true).put("expectedUserId", "alice"))
        assertEquals(true, ready.getJSONObject("result").getBoolean("ready"))
        // Records a push for alice and returns the notice id.
        val id = service.presence("alice", "Bob", "Evening prayer", "room1")
        deliver(messaging())
        val shown = notifications().single()
        assertTrue(shown.extras.getString("android.title")!!.startsWith("Bob"))
        val opened = page.call("presence-open", JSONObject().put("noticeId", id).put("expectedUserId", "alice"))
        assertEquals("Evening prayer", opened.getJSONObject("result").getJSONObject("notice").getString("roomTitle"))
        // Opening the notice removes its notification.
        assertTrue(notifications().isEmpty())
        // A renewed token is registered for the same account.
        messaging().onNewToken("renewed-token")
        service.presence("alice", "Bob", "Room", "room1")
        // The next push goes to the renewed token.
        assertTrue(service.pushes.any { it.first == "renewed-token" })
        assertTrue(ShadowFirebaseMessaging.autoInit)
    }
}
