// Stand-in for the System WebView's feature list: Robolectric's WebView has no provider, so
// androidx.webkit reports the message listener and document-start scripts unsupported. The
// stand-ins below keep both, so these two are reported supported.
package com.jalrivex.kairos.host

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        /** False for a device whose WebView is too old for them. */
        @Volatile var current = true

        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean =
            current && (feature == WebViewFeature.WEB_MESSAGE_LISTENER || feature == WebViewFeature.DOCUMENT_START_SCRIPT)
    }
}
