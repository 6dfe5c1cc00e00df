// Stand-in for the System WebView's message listener and document-start scripts: each WebView's
// listeners (with their allowed origins) and start scripts are kept, so a run can play the page.
package com.jalrivex.kairos.host

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Both calls only record their arguments for listener() and startScripts(). androidx.webkit
 * instead injects the named object and runs the start scripts in frames whose origin matches the
 * rules.
 */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    class Listener(val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)

    companion object {
        private val listeners = WeakHashMap<WebView, MutableMap<String, Listener>>()
        private val scripts = WeakHashMap<WebView, MutableList<Pair<String, Set<String>>>>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            val named = listeners.getOrPut(webView) { linkedMapOf() }
            require(jsObjectName !in named) { "$jsObjectName is already registered" }
            named[jsObjectName] = Listener(allowedOriginRules.toSet(), listener)
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
            val entry = script to allowedOriginRules.toSet()
            scripts.getOrPut(webView) { mutableListOf() }.add(entry)
            return ScriptHandler { scripts[webView]?.remove(entry) }
        }

        fun listener(webView: WebView, name: String): Listener? = listeners[webView]?.get(name)

        fun startScripts(webView: WebView): List<Pair<String, Set<String>>> = scripts[webView].orEmpty().toList()
    }
}
