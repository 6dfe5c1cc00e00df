/*
 * Tests the rules that stand between the page and the device. File chooser results must be
 * readable content and must reach the same page that asked. Downloads are limited to exact media
 * addresses, and each is taken only once. The voice-note microphone is granted once within a short
 * window after arming. Capture permissions prompt once and then only open settings, with pacing.
 * The event-stream reader joins data lines into named events and refuses error statuses and
 * oversized lines. Most objects get lambdas for clock, state and launching, so the tests step
 * these by hand.
 */
package com.jalrivex.kairos

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import com.jalrivex.kairos.host.HostPage
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The page's file input as the WebView describes it. */
internal fun chooserParams(mode: Int, accept: String, capture: Boolean) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = mode
    override fun getAcceptTypes() = arrayOf(accept)
    override fun isCaptureEnabled() = capture
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}

@RunWith(RobolectricTestRunner::class)
class WebRulesTest {
    /**
     * A content URI from another app, used as the chosen file.
     */
    private val content = Uri.parse("content://other.app/doc/1")

    @Test
    fun chosenFilesMustBeReadableContentFromTheSameDocument() {
        val two = Intent().apply { clipData = ClipData.newRawUri("", content).apply { addItem(ClipData.Item(Uri.parse("content://other.app/doc/2"))) } }
        // Multiple mode returns both items.
        assertEquals(2, WebFileChooser.selected(Activity.RESULT_OK, two, true) { true }!!.size)
        // Single mode keeps only the first.
        assertEquals(listOf(content), WebFileChooser.selected(Activity.RESULT_OK, two, false) { true }!!.toList())
        // One unreadable item voids the whole selection.
        assertNull(WebFileChooser.selected(Activity.RESULT_OK, two, true) { it != content })
        // The file scheme is refused.
        assertNull(WebFileChooser.selected(Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/a")), false) { true })
        assertNull(WebFileChooser.selected(Activity.RESULT_CANCELED, Intent().setData(content), false) { true })
        // A video type asks for capture, and other types give null rather than false.
        assertEquals(true, WebFileChooser.captureVideo(arrayOf("video/mp4")))
        assertNull(WebFileChooser.captureVideo(arrayOf("application/pdf")))

        val chooser = WebFileChooser()
        val answers = mutableListOf<Array<Uri>?>()
        fun params(mode: Int) = chooserParams(mode, "*/*", capture = false)
        // Save mode answers null without ever launching a chooser.
        chooser.show("page", { answers += it }, params(WebChromeClient.FileChooserParams.MODE_SAVE)) { _, _ -> error("no chooser for saving") }
        var code = 0
        // Open mode launches and hands over the request code.
        chooser.show("page", { answers += it }, params(WebChromeClient.FileChooserParams.MODE_OPEN)) { _, c -> code = c }
        // A result that arrives for a reloaded page is not handed to it.
        assertTrue(chooser.result(code, Activity.RESULT_OK, Intent().setData(content), "other page") { true })
        // Both callbacks got null: the save refusal and the stale-page result. The true return
        // value means the code was recognised.
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
    }

    @Test
    fun downloadsTakeOnlyExactMediaAddressesOnce() {
        assertTrue(WebMediaDownload.allowed("${CallPolicy.ORIGIN}/KAIROS/api/groups/g_1/media/clip-2"))
        // A query, a fragment, a percent escape, a different segment and a prefixed path are all
        // refused.
        listOf("/api/groups/g/media/a?x=1", "/api/groups/g/media/a#f", "/api/groups/g/media/a%41", "/api/groups/g/files/a",
            "/a/b/api/groups/g/media/a").forEach { assertFalse(it, WebMediaDownload.allowed(CallPolicy.ORIGIN + it)) }
        val url = "${CallPolicy.ORIGIN}/api/direct/d/media/m"
        val download = WebMediaDownload()
        val launched = mutableListOf<Int>()
        // The referrer must be the home page.
        assertFalse(download.begin(url, "https://elsewhere.example/", "session=1", "video/mp4", "page") { _, c -> launched += c })
        // A blank cookie is refused.
        assertFalse(download.begin(url, CallPolicy.HOME, " ", "video/mp4", "page") { _, c -> launched += c })
        assertFalse(download.begin(url, CallPolicy.HOME, "session=1", "text/html", "page") { _, c -> launched += c })
        // Parameters after the media type are accepted.
        assertTrue(download.begin(url, CallPolicy.HOME, "session=1", "video/mp4; codecs=avc1", "page") { _, c -> launched += c })
        // The same address cannot begin again while it is pending.
        assertFalse(download.begin(url, CallPolicy.HOME, "session=1", "video/mp4", "page") { _, c -> launched += c })
        // A cookie from a different session gets nothing back.
        assertNull(download.take(launched.single(), Activity.RESULT_OK, Intent().setData(content), "page", "session=2"))
        // Taking the result releases the request code even when nothing is returned.
        assertFalse(download.owns(launched.single()))
    }

    @Test
    fun voiceNoteMicrophoneIsGrantedOnceWithinFiveSeconds() {
        var now = 0L
        var foreground = true
        val access = WebRecorderAccess({ foreground }, { true }, { now })
        val id = "ab".repeat(16)
        val audio = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Uppercase ids are refused, and so is a start that was not user-initiated.
        assertFalse(access.begin("AB".repeat(16), 1, true))
        assertFalse(access.begin(id, 1, false))
        assertTrue(access.begin(id, 1, true))
        // A second recording is refused while one is active.
        assertFalse(access.begin("cd".repeat(16), 1, true))
        assertFalse(access.consume(CallPolicy.ORIGIN, audio, 1)) // not armed yet
        assertTrue(access.arm(id, 1))
        // A video-only request is refused, and the grant is armed again before each attempt.
        assertFalse(access.consume(CallPolicy.ORIGIN, arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), 1))
        assertTrue(access.arm(id, 1))
        now = 5_000
        // Armed at 0, consumed at 5_000: too late.
        assertFalse(access.consume(CallPolicy.ORIGIN, audio, 1))
        assertTrue(access.arm(id, 1))
        // A different origin is refused.
        assertFalse(access.consume("https://elsewhere.example", audio, 1))
        assertTrue(access.arm(id, 1))
        assertTrue(access.consume(CallPolicy.ORIGIN, audio, 1))
        // The grant works exactly once.
        assertFalse(access.consume(CallPolicy.ORIGIN, audio, 1))
        foreground = false
        // It cannot be armed in the background.
        assertFalse(access.arm(id, 1))
        // Cancelling a different id returns null; with no id, it returns the active one.
        assertEquals(null, access.cancel("cd".repeat(16)))
        assertEquals(id, access.cancel())
    }

    @Test
    fun capturePermissionsPromptOnceThenOnlyOpenSettings() {
        val asked = mutableSetOf<String>()
        var launches = 0
        var now = 0L
        // asked records which permissions have been prompted for; now drives the clock.
        val permissions = CapturePermissions(RuntimeEnvironment.getApplication(), { true }, { false }, { it in asked }, { asked += it },
            canResolve = { true }, launch = { launches++ }, clock = { now })
        val microphone = Manifest.permission.RECORD_AUDIO
        assertEquals(CapturePermissionAction.REQUEST, permissions.action(microphone, false))
        // Settings are not opened before the first prompt.
        assertFalse(permissions.openSettings(microphone))
        permissions.requested(microphone)
        assertEquals(CapturePermissionAction.DENIED, permissions.action(microphone, false))
        // After the prompt, the flag picks between DENIED and SETTINGS.
        assertEquals(CapturePermissionAction.SETTINGS, permissions.action(microphone, true))
        assertTrue(permissions.blocked().microphone && !permissions.blocked().camera)
        assertTrue(permissions.openSettings(microphone))
        assertFalse(permissions.openSettings(microphone)) // already open
        permissions.resumed()
        now = 1_000
        // Too soon after resuming at 0; 1_500 is late enough.
        assertFalse(permissions.openSettings(microphone)) // too soon
        now = 1_500
        assertTrue(permissions.openSettings(microphone))
        assertEquals(2, launches)
        // With the first lambda false, the answer is DENIED even with the flag set.
        assertEquals(CapturePermissionAction.DENIED, CapturePermissions(RuntimeEnvironment.getApplication(), { false }).action(microphone, true))
    }

    /**
     * A call whose execute returns a fixed status and body; the other members are never used.
     */
    private fun stream(code: Int, body: String) = object : Call {
        private val request = Request.Builder().url("${CallPolicy.ORIGIN}/KAIROS/api/groups/g/events?recover=1").build()
        override fun request() = request
        override fun execute() = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(body.toResponseBody()).build()
        override fun enqueue(responseCallback: Callback) = error("unused")
        override fun cancel() = Unit
        override fun isExecuted() = false
        override fun isCanceled() = false
        override fun timeout() = Timeout.NONE
        override fun clone() = this
    }

    /**
     * Runs the events loop on IO, waits for it to finish, and returns what it threw, or null if it
     * finished normally.
     */
    private fun read(call: Call, service: CallService): Throwable? {
        val loop = GlobalScope.async(Dispatchers.IO) { runCatching { runEventsLoop(call, service, 0) }.exceptionOrNull() }
        HostPage.until { loop.takeIf { it.isCompleted } }
        return loop.getCompleted()
    }

    @Test
    fun eventStreamIsParsedIntoEventsAndRefusedWhenBroken() {
        val service = Robolectric.buildService(CallService::class.java).get()
        // Data lines are joined across lines, the ping comment is skipped, and data may follow the
        // colon without a space. It ends with a state event that has no data.
        val body = "event: connected\nid: c1\ndata: {\"connection\":\ndata: \"c1\"}\n\n: ping\n\nevent: state\ndata:{\"b\":2}\n\n" +
            "data: {\"unnamed\":true}\n\nevent: state\n\n"
        assertNull(read(stream(200, body), service))
        assertEquals("c1", service.status().getString("connection"))
        // lastState keeps {"b":2}, so the final state event with no data did not replace it.
        assertEquals("{\"b\":2}", CallService::class.java.getDeclaredField("lastState").apply { isAccessible = true }.get(service))
        // A 403 surfaces as ApiFailure with that status.
        assertEquals(403, (read(stream(403, ""), service) as ApiFailure).status)
        // A single line longer than 2^20 characters fails with IOException.
        assertTrue(read(stream(200, "data: " + "x".repeat(1_048_577) + "\n"), service) is IOException)
    }
}
