/*
 * Drives the main activity's WebView shell under Robolectric. Each test opens it with the
 * inherited start, then calls its WebView client, chrome client, download listener or back
 * dispatcher directly. It checks, through shadows, the responses, intents, scripts and results
 * that come out. Activities the shell launches are answered with receiveResult, so its result
 * handling runs as it would after a real return. The download test idles the main looper with
 * HostPage.until until the save has finished.
 */
package com.jalrivex.kairos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.provider.MediaStore
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.jalrivex.kairos.host.HostPage
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebViewTest : AppTest() {
    /**
     * A bare WebResourceRequest handed straight to the client: it is for the main frame and uses
     * GET unless told otherwise, is never a redirect, always has a gesture and carries no headers.
     */
    private class Get(private val url: String, private val main: Boolean = true, private val verb: String = "GET") : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = verb
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun asset(name: String) = activity.assets.open(name).use { it.readBytes() }

    @Test
    fun requestsAreServedFromTheAppOrSentOnAsThePolicySays() {
        start(signedIn = null)
        val web = activity.web
        val client = shadowOf(web).webViewClient
        // Always a main-frame request; a null answer means the WebView fetches the URL itself.
        fun intercept(url: String, verb: String = "GET") = client.shouldInterceptRequest(web, Get(url, verb = verb))
        intercept("${CallPolicy.ORIGIN}/pilot.css")!!.let {
            assertEquals("text/css", it.mimeType)
            assertArrayEquals(asset("local-ui/pilot.css"), it.data.readBytes())
        }
        assertEquals("image/png", intercept("${CallPolicy.ORIGIN}/kairos-native-google-logo.png")!!.mimeType)
        // The page's own script paths under ORIGIN are answered with the app's bundled scripts,
        // byte for byte.
        assertArrayEquals(asset("native-audio.js"), intercept("${CallPolicy.ORIGIN}/KAIROS/js/audio.js")!!.data.readBytes())
        assertArrayEquals(asset("native-recovery.js"), intercept("${CallPolicy.ORIGIN}/KAIROS/room-recovery.js")!!.data.readBytes())
        // A request to another host, or a POST to an intercepted path, is not intercepted and goes
        // to the network.
        assertNull(intercept("https://cdn.example/audio.js"))
        assertNull(intercept("${CallPolicy.ORIGIN}/KAIROS/js/audio.js", verb = "POST"))

        // false lets the WebView load HOME pages itself; true means the app took the navigation
        // over.
        assertFalse(client.shouldOverrideUrlLoading(web, Get("${CallPolicy.HOME}/rooms")))
        // An off-site link in a subframe is swallowed: the answer is true, yet no activity is
        // started for it.
        assertTrue(client.shouldOverrideUrlLoading(web, Get("https://bible.example/john", main = false)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A mailto link is handed to another app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, Get("mailto:help@example.com")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // proceed throws, so the test fails if the shell ever lets the load continue past the
        // certificate error.
        var cancelled = false
        client.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = error("An SSL error must never proceed")
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, CallPolicy.HOME))
        assertTrue(cancelled)

        // Returning true tells WebView the app dealt with the dead renderer, so the app process is
        // not killed; the shell must also drop the retained WebView and destroy it.
        assertTrue(client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
        }))
        assertNull(MainActivity.retainedWeb)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test
    fun backClosesThePhotoThenGoesBackThenLeavesTheTask() {
        start(signedIn = null)
        val web = shadowOf(activity.web)
        activity.onBackPressedDispatcher.onBackPressed()
        // Each back press first asks the page whether the full-screen photo dialog is open, and
        // the shell acts only when the callback gets the answer.
        assertTrue(web.lastEvaluatedJavascript.contains("dialog.chat-photo-fullscreen[open]"))
        // "true" means the page closed the photo, so this press does nothing more; the count of 1
        // after the next press shows that no goBack came from this one.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        // The count is still 1: with no history, the press moves the task to the back instead of
        // going back.
        assertEquals(1, web.goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun cameraAttachmentComesBackAsTheAppsContentUri() {
        start(signedIn = null)
        var chosen: Array<Uri>? = null
        val params = chooserParams(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*", capture = true)
        // true promises that the shell will answer the callback later, after the camera activity
        // returns.
        assertTrue(shadowOf(activity.web).webChromeClient!!.onShowFileChooser(activity.web, ValueCallback { chosen = it }, params))
        val launched = shadowOf(activity).nextStartedActivityForResult
        // The content Uri the photo must be written to travels as the cameraOutput string extra.
        val output = Uri.parse(launched.intent.getStringExtra("cameraOutput"))
        assertEquals("${activity.packageName}.attachments", output.authority)
        // Without CAMERA the attachment camera asks for it and starts no capture before the answer.
        val camera = Robolectric.buildActivity(AttachmentCameraActivity::class.java, launched.intent).setup()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(camera.get()).lastRequestedPermission.requestedPermissions.toList())
        // Robolectric records the permission prompt as a started activity; taking it here empties
        // the queue, so the next check proves that no capture has started yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(camera.get()).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(camera.get()).nextStartedActivityForResult)
        // The permission is granted in the shadow first, so a permission check agrees with the
        // result delivered next.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        camera.get().onRequestPermissionsResult(shadowOf(camera.get()).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Then it hands over to the system camera, which writes the photo.
        val system = shadowOf(camera.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, system.intent.action)
        // The test writes the photo into the output Uri itself, as the system camera would.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        // The camera activity finishes with RESULT_OK, and that result is passed on to the main
        // activity, whose chooser callback then gets exactly the output Uri.
        shadowOf(camera.get()).receiveResult(system.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).resultCode)
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(output), chosen!!.toList())
    }

    @Test
    fun aRefusedCameraGivesThePageNoFile() {
        start(signedIn = null)
        var answered = false
        var chosen: Array<Uri>? = null
        val params = chooserParams(WebChromeClient.FileChooserParams.MODE_OPEN, "video/*", capture = true)
        shadowOf(activity.web).webChromeClient!!.onShowFileChooser(activity.web, ValueCallback { answered = true; chosen = it }, params)
        val launched = shadowOf(activity).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(AttachmentCameraActivity::class.java, launched.intent).setup().get()
        camera.onRequestPermissionsResult(shadowOf(camera).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Only the permission prompt was started, no capture.
        assertEquals(1, generateSequence { shadowOf(camera).nextStartedActivityForResult }.count())
        assertTrue(camera.isFinishing)
        // Whatever result the refused camera set is forwarded to the main activity.
        shadowOf(activity).receiveResult(launched.intent, shadowOf(camera).resultCode, null)
        // The page is still answered, with null rather than a file.
        assertTrue(answered)
        assertNull(chosen)
    }

    @Test
    fun mediaDownloadIsSavedWhereTheUserChose() {
        start("ivy")
        service.putMedia("g7", "clip1", "audio/webm", ByteArray(2048) { it.toByte() })
        val listener = shadowOf(activity.web).downloadListener
        // A plain document URL is opened by an activity started with the URL as its data.
        listener.onDownloadStart("${CallPolicy.HOME}/help.pdf", "", "", "application/pdf", 1)
        assertEquals(Uri.parse("${CallPolicy.HOME}/help.pdf"), shadowOf(activity).nextStartedActivity.data)
        // A group media URL instead asks the user where to save it, through
        // ACTION_CREATE_DOCUMENT.
        listener.onDownloadStart("${CallPolicy.ORIGIN}/api/groups/g7/media/clip1", "", "", "audio/webm", 2048)
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        // The chosen location is a file under the app's attachments FileProvider, so getUriForFile
        // can give a content Uri for it; its directory must exist first.
        val target = File(activity.cacheDir, "camera-attachments/clip.webm").apply { parentFile!!.mkdirs() }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.attachments", target)
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Saving finishes only as the main looper runs, so the looper is idled until a toast
        // shows.
        HostPage.until { ShadowToast.getTextOfLatestToast() }
        assertEquals("File saved.", ShadowToast.getTextOfLatestToast())
        // All 2048 bytes the fake service held reach the chosen file: 0 to 127, then -128 onward
        // as toByte wraps.
        assertArrayEquals(ByteArray(2048) { it.toByte() }, target.readBytes())
    }
}
