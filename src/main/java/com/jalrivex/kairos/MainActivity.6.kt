package com.jalrivex.kairos

import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class MainActivity : ComponentActivity() {

    private var permissionWaiter: CompletableDeferred<Boolean>? = null
    private var presencePermission: CompletableDeferred<Boolean>? = null
    private var miniWindow: CallMiniWindow? = null
    private var screenResumed = false
    lateinit var web: WebView
    private val scope: CoroutineScope = MainScope()

    override fun onDestroy() {
        getUiFeedback().close()
        // This is cleared first so that updateScreenAwake sees the screen as no longer resumed.
        screenResumed = false
        updateScreenAwake()
        miniWindow?.hostDestroyed()
        clearChatAudioKeys()
        cancelWebRecorder(interrupted = false)
        getGoogleSignIn().cancel()
        miniWindow?.close()
        miniWindow = null
        clearVideos()
        // A destroyed activity must not leave a suspended caller waiting on a permission prompt.
        permissionWaiter?.complete(false)
        presencePermission?.complete(false)
        // fileChooser and mediaDownload are shared by every instance, so only the active shell
        // cancels them, and not during a configuration change, when the recreated activity takes
        // over the pending request.
        if (this::web.isInitialized && active.get() === this && !isChangingConfigurations) {
            fileChooser.cancel(web)
            mediaDownload.cancel()
        }
        // Detach the retained WebView from this activity and take it out of its parent layout.
        if (this::web.isInitialized) {
            (web.context as? RetainedWebViewContext)?.detach(this) {
                (web.parent as? ViewGroup)?.removeView(web)
            }
        }
        scope.cancel()
        // A newer instance may already have registered itself as active; only this instance's own
        // entry is cleared.
        if (active.get() === this) active = WeakReference(null)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 31) {
            emitCapturePermissions()
            // An empty grantResults, as when the prompt is dismissed, counts as denied.
            permissionWaiter?.complete(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
        if (requestCode == 42) {
            presencePermission?.complete(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is routed through the active shell, not this instance. host stays null unless
        // the retained WebView belongs to a live, unfinished shell and its URL passes
        // CallPolicy.trusted.
        val activity = active.get()
        val host = activity?.takeIf {
            it::web.isInitialized &&
                retainedWeb === it.web &&
                CallPolicy.trusted(it.web.url) &&
                !it.isDestroyed &&
                !it.isFinishing
        }?.web
        if (mediaDownload.owns(requestCode)) {
            val cookies = CookieManager.getInstance().getCookie("https://app.example").orEmpty()
            val (pending, destination) = mediaDownload.take(
                requestCode,
                resultCode,
                data,
                host,
                cookies
            ) ?: return
            activity?.saveAttachment(pending, destination)
            return
        }
        fileChooser.result(
            requestCode,
            resultCode,
            data,
            host
        ) { WebFileChooser.grantedContent(applicationContext, it) }
    }

    companion object {
        // The single live shell.
        var active = WeakReference<MainActivity>(null)
        private val fileChooser = WebFileChooser()
        private val mediaDownload = WebMediaDownload()
        var retainedWeb: WebView? = null
    }
}
