/*
 * Runs a named web command through the activity and answers with a JSON reply keyed by the request
 * id, carrying either the result or an error, and routed by command name.
 */
package com.jalrivex.kairos

import androidx.webkit.JavaScriptReplyProxy
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun createWebReply(id: String, owner: MainActivity, name: String, request: JSONObject, document: Long, replyProxy: JavaScriptReplyProxy) {
    val reply = JSONObject().put("reply", id)
    try {
        reply.put("result",
            owner.command(
                name = name,
                args = request.optJSONObject("args") ?: JSONObject(),
                document = document
            )
        )
    } catch (_: CancellationException) {
        // A cancelled command gets no reply.
        return
    } catch (error: Exception) {
        reply.put("error", error.message ?: "Не удалось выполнить действие.")
        // Only capture permission failures add a code beside the message.
        if (error is CapturePermissionFailure) reply.put("errorCode", error.code)
    }

    // Google, auth, presence, voice-record and chat-audio-volume replies go back through the
    // calling page's proxy, and every other reply goes through emit.
    if (name.startsWith("google-") || name.startsWith("auth-") || name.startsWith("presence-")) {
        replyProxy.postMessage(reply.toString())
    } else if (name.startsWith("voice-record-") || name == "chat-audio-volume") {
        replyProxy.postMessage(reply.toString())
    } else {
        MainActivity.emit(reply)
    }
}
