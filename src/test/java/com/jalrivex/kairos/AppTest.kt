package com.jalrivex.kairos

import android.app.Activity
import androidx.core.content.FileProvider
import com.jalrivex.kairos.host.HostPage
import com.jalrivex.kairos.host.KairosService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the shell as the launcher would, with the service replacement answering, and clears the
 * app's process-wide state between tests (Robolectric keeps one process for all of them).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var shell: ActivityController<MainActivity>
    val activity: MainActivity get() = shell.get()
    val page: HostPage by lazy { HostPage(activity.web) }
    val service: KairosService get() = Service.instance

    @Before
    fun resetApp() {
        MainActivity.retainedWeb = null
        AppDeviceSession::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the first test's data folder; each Robolectric test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopApp() {
        if (::shell.isInitialized) runCatching { shell.pause().stop().destroy() }
        CallService.instance?.onDestroy()
    }

    /** Starts the shell and waits until it has loaded its home page. */
    fun start(signedIn: String? = "alice"): MainActivity {
        service
        shell = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        HostPage.until { activity.web.url }
        // The user dismisses the notification prompt from onCreate, so the tests' own prompts open.
        if (shadowOf(activity).lastRequestedPermission?.requestCode == 12) {
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 12, Activity.RESULT_CANCELED, null)
        }
        // That prompt is no activity of the tests.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        if (signedIn != null) page.signIn(signedIn)
        return activity
    }

    /** Sends the page's events command for a room and lets Android create the call service it starts. */
    fun join(group: String, stream: String = "s1"): CallService {
        val url = "${CallPolicy.ORIGIN}/KAIROS/api/groups/$group/events?recover=1"
        val id = checkNotNull(page.post("events", JSONObject().put("url", url).put("stream", stream)))
        val intent = HostPage.until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        val call = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
        assertFalse(page.reply(id).has("error"))
        HostPage.until { call.status().optString("connection").ifEmpty { null } }
        return call
    }

    /** Android destroys the call service once it stopped itself. */
    fun stopped() {
        val call = checkNotNull(CallService.instance)
        HostPage.until { shadowOf(call).isStoppedBySelf.takeIf { it } }
        call.onDestroy()
    }

    /** The stream events the page received under this name. */
    fun events(name: String, stream: String = "s1") =
        page.dispatched().filter { it.optString("stream") == stream && it.optString("name") == name }

    object Service {
        val instance: KairosService by lazy { KairosService() }
    }
}
