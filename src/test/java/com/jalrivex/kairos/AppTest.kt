package com.jalrivex.kairos

import com.jalrivex.kairos.host.HostPage
import com.jalrivex.kairos.host.KairosService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
    }

    @After
    fun stopApp() {
        if (::shell.isInitialized) runCatching { shell.pause().stop().destroy() }
        CallService.instance?.let { Robolectric.buildService(CallService::class.java).get() }
        CallService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Starts the shell and waits until it has loaded its home page. */
    fun start(signedIn: String? = "alice"): MainActivity {
        service
        shell = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        HostPage.until { activity.web.url }
        if (signedIn != null) page.signIn(signedIn)
        return activity
    }

    object Service {
        val instance: KairosService by lazy { KairosService() }
    }
}
