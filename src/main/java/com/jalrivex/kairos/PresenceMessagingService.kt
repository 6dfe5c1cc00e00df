/*
 * Firebase messaging entry point that hands each new push token to PresencePush and forwards only
 * messages whose data kind is presence, passing their noticeId or an empty string.
 */
package com.jalrivex.kairos

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

internal class PresenceMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PresencePush.renewed(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["kind"] == "presence") {
            PresencePush.receive(
                applicationContext,
                message.data["noticeId"].orEmpty(),
            )
        }
    }
}
