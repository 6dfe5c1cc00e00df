// Stand-in for the System WebView's script engine: Robolectric's WebView keeps only the last
// evaluated script, this keeps each one, so a run can read what the page was sent.
package com.jalrivex.kairos.host

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val evaluated = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(evaluated) { evaluated.add(script) }
        super.evaluateJavascript(script, callback)
    }
}
