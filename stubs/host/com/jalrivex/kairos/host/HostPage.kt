// Plays the page's part in the shell's WebView, which can't run a page here: it posts bridge
// messages as the page's KairosBridge object would (only from an origin the listener allows), and
// reads the replies that reach the page through the reply proxy or window.__kairosDispatch.
package com.jalrivex.kairos.host

import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class HostPage(private val web: WebView) {
    private var next = 0
    private val proxied = CopyOnWriteArrayList<JSONObject>()
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            proxied.add(JSONObject(message))
        }

        override fun postMessage(message: ByteArray) = Unit
    }

    /** Posts {id, command, args} to KairosBridge and gives the id; null when the page's origin has no bridge. */
    fun post(command: String, args: JSONObject = JSONObject(), origin: String = KairosService.ORIGIN,
        mainFrame: Boolean = true, id: String = (++next).toString()): String? {
        val bridge = ShadowWebViewCompat.listener(web, "KairosBridge") ?: return null
        if (origin !in bridge.origins && "*" !in bridge.origins) return null
        val message = JSONObject().put("id", id).put("command", command).put("args", args).toString()
        bridge.listener.onPostMessage(web, WebMessageCompat(message), Uri.parse(origin), mainFrame, proxy)
        return id
    }

    /** What the app told the page through window.__kairosDispatch, oldest first. */
    fun dispatched(): List<JSONObject> = synchronized(Shadow.extract<RecordingWebView>(web).evaluated) {
        Shadow.extract<RecordingWebView>(web).evaluated.toList()
    }.mapNotNull { script ->
        script.removePrefix("window.__kairosDispatch?.(").takeIf { it != script }?.removeSuffix(");")?.let(::JSONObject)
    }

    /** Everything that reached the page: proxy replies first, then dispatched messages. */
    fun received(): List<JSONObject> = proxied.toList() + dispatched()

    /** Runs the main looper until the reply to id arrives. */
    fun reply(id: String, timeoutMillis: Long = 15_000): JSONObject =
        until(timeoutMillis) { received().firstOrNull { it.optString("reply") == id } }

    /** Posts a command and waits for its reply. */
    fun call(command: String, args: JSONObject = JSONObject()): JSONObject =
        reply(checkNotNull(post(command, args)) { "The page has no bridge" })

    /** Signs in on the service as the page's sign-in form does; the WebView keeps the cookie. */
    fun signIn(userId: String?) {
        val body = if (userId == null) JSONObject().put("guest", true) else JSONObject().put("user", userId)
        val request = Request.Builder().url("${KairosService.ORIGIN}/api/auth/sign-in").header("Origin", KairosService.ORIGIN)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val cookie = OkHttpClient().newCall(request).execute().use {
            check(it.code == 200) { "Sign-in failed: ${it.code}" }
            checkNotNull(it.header("Set-Cookie"))
        }
        CookieManager.getInstance().setCookie(KairosService.ORIGIN, cookie)
    }

    companion object {
        /** Runs the main looper until value gives non-null. */
        fun <T : Any> until(timeoutMillis: Long = 15_000, value: () -> T?): T {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                value()?.let { return it }
                check(System.currentTimeMillis() < deadline) { "Timed out" }
                Thread.sleep(10)
            }
        }
    }
}
