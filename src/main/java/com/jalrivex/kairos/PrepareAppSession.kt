package com.jalrivex.kairos

import android.webkit.WebView

/**
 * Prepares the device session, which may proceed only while this activity and [target] are still
 * current and [target] has not loaded anything yet.
 */
internal suspend fun MainActivity.prepareAppSession(target: WebView) {
    appDeviceSession.prepare {
        // Condition given to prepare: false once the activity or web view is replaced or the view
        // has a URL.
        MainActivity.active.get() === this && MainActivity.retainedWeb === target && target.url == null
    }
}
