package com.jalrivex.kairos

import android.app.Activity
import android.content.MutableContextWrapper

/**
 * Context wrapper for a retained WebView with exactly one Activity owner at a time.
 * Ownership is decided by identity of the attached Activity.
 */
class RetainedWebViewContext(owner: Activity) : MutableContextWrapper(owner) {
    fun attach(owner: Activity) { baseContext = owner }
    fun owns(owner: Activity) = baseContext === owner
    fun detach(owner: Activity, detachView: () -> Unit = {}) {
        // A late detach from a former owner is ignored.
        if (!owns(owner)) return
        detachView()
        // The application context replaces the Activity so the WebView stops holding it.
        baseContext = owner.applicationContext
    }
}
