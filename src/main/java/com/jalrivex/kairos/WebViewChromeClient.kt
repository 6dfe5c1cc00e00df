package com.jalrivex.kairos

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Handles WebView requests for microphone access and file selection, allowing them only for the
 * current, trusted web view.
 */
class WebViewChromeClient(
    private val webView: WebView
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        val app = MainActivity.active.get()
        val allowed = app?.run {
            // The checks short-circuit, so recorderAccess.consume runs only once the web view,
            // retained view and URL checks all pass. The activity's web view may not be assigned yet.
            try {
                web
            } catch (e: UninitializedPropertyAccessException) {
                null
            } === webView &&
                MainActivity.retainedWeb === webView &&
                CallPolicy.trusted(webView.url) &&
                recorderAccess.consume(
                    request.origin.toString(),
                    request.resources,
                    documentGeneration
                )
        } == true
        if (!allowed) {
            request.deny()
            return
        }
        // Kept so onPermissionRequestCanceled can match this exact request by identity.
        app!!.webRecorderRequest = request
        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        val app = MainActivity.active.get()
        // A cancelled request other than the granted one leaves the recorder running.
        if (app?.webRecorderRequest === request) app.cancelWebRecorder(false)
    }

    override fun onShowFileChooser(
        v: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        val app = MainActivity.active.get()
        // The activity's web view may not be assigned yet.
        val current = try {
            app?.web
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (
            app == null ||
            current == null ||
            current !== v ||
            MainActivity.retainedWeb !== v ||
            !CallPolicy.trusted(v.url) ||
            app.isFinishing ||
            app.isDestroyed
        ) {
            // Returning true means the callback must be answered; null closes the chooser with no
            // files.
            callback.onReceiveValue(null)
            return true
        }
        return MainActivity.fileChooser.show(
            v,
            callback,
            params,
            { enabled ->
                WebCameraCapture(app.applicationContext, enabled)
            },
            { intent, requestCode ->
                app.miniWindow?.refresh(false)
                app.startActivityForResult(intent, requestCode)
                Unit
            }
        )
    }
}
