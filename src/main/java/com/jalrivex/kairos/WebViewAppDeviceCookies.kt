/*
 * Reads and writes the WebView cookie for CallPolicy.ORIGIN. apply takes exactly one Set-Cookie
 * value and parses it with OkHttp. It rejects the value unless it is a host-only, secure, HttpOnly
 * cookie named session at path "/" whose value AppDeviceSession.validToken accepts, and it stores
 * the accepted value on the main thread.
 */
package com.jalrivex.kairos

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl

internal class WebViewAppDeviceCookies : AppDeviceCookies {
    override fun read(): String =
        CookieManager.getInstance().getCookie(CallPolicy.ORIGIN) ?: ""

    override suspend fun apply(values: List<String>, current: () -> Boolean): Boolean {
        if (values.size != 1) return false
        val cookie = Cookie.parse(CallPolicy.ORIGIN.toHttpUrl(), values.single()) ?: return false
        if (cookie.name != "session" || !AppDeviceSession.validToken(cookie.value) || !cookie.hostOnly || !cookie.secure || !cookie.httpOnly || cookie.path != "/") return false
        // Suspends until the posted block resumes with false (caller no longer current), or with
        // whether WebView accepted the cookie.
        return suspendCancellableCoroutine { continuation ->
            Handler(Looper.getMainLooper()).post {
                // Skips the work when the caller was cancelled before the post ran.
                if (!continuation.isActive) return@post
                // current is checked on the main thread just before writing, so a caller that went
                // stale while waiting gets false and nothing is stored.
                if (!current()) {
                    continuation.resume(false)
                } else {
                    CookieManager.getInstance().setCookie(CallPolicy.ORIGIN, values.single()) { accepted ->
                        if (accepted) CookieManager.getInstance().flush()
                        if (continuation.isActive) continuation.resume(accepted)
                    }
                }
            }
        }
    }
}
