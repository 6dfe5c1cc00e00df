package com.jalrivex.kairos

import android.content.Intent
import android.content.res.Configuration
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import io.livekit.android.room.track.RemoteVideoTrack
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    internal lateinit var web: WebView

    private lateinit var root: FrameLayout
    private val renderers = LinkedHashMap<String, VideoOverlay>()
    internal var miniWindow: CallMiniWindow? = null
    private lateinit var immersiveMode: ImmersiveMode
    private var pendingPresenceNotice: String? = null
    private var accountMaintenanceTicker: Job? = null
    internal var documentGeneration = 0L
    private var recorderRuntimePending = false
    private val scope: CoroutineScope = MainScope()

    private var screenResumed = false

    @Throws(JSONException::class)
    private fun syncVideos(views: JSONArray) {
        // While the mini window is showing, it is refreshed and the overlays are left untouched.
        miniWindow?.let {
            if (it.showing) {
                it.refresh()
                return
            }
        }
        if (!visible) return clearVideos()
        val call = CallService.instance ?: return clearVideos()
        val room = call.room ?: return clearVideos()
        val wanted = HashSet<String>()
        // At most 40 views are laid out per sync.
        repeat(minOf(views.length(), 40)) { index ->
            val source = views.getJSONObject(index)
            val id = source.getString("id")
            // An entry whose key has no video, or whose viewport is zero or less, is skipped; its
            // id stays out of wanted, so any overlay it had is removed at the end.
            val videoItem = call.videos[source.getString("key")] ?: return@repeat
            val reference = source.optDouble("viewport", 0.0).takeIf { !(it <= 0.0) }
                ?: return@repeat
            // Page coordinates are scaled from the page's viewport width to the WebView's pixel width.
            val scale = web.width / reference
            // Width is clamped to 1..WebView width and height to 1..twice the WebView height, so a
            // size is never zero.
            val width = (source.optDouble("w") * scale).toInt().coerceIn(1, web.width.coerceAtLeast(1))
            val height = (source.optDouble("h") * scale).toInt().coerceIn(1, (web.height * 2).coerceAtLeast(1))
            wanted.add(id)
            // An overlay is reused only while it shows the same track instance; otherwise the old
            // one is torn down and rebuilt.
            val overlay = renderers[id]?.takeIf { it.track === videoItem.track } ?: run {
                removeRenderer(id)
                FramedVideoRenderer(this).let { renderer ->
                    room.initVideoRenderer(renderer)
                    renderer.frameSizeChanged = { frameWidth, frameHeight ->
                        emit(JSONObject()
                            .put("kind", "video-size")
                            .put("id", id)
                            .put("key", videoItem.key)
                            .put("width", frameWidth)
                            .put("height", frameHeight))
                    }
                    renderer.setMirror(source.optBoolean("mirror"))
                    renderer.isClickable = false
                    renderer.isFocusable = false
                    val container = VideoMaskLayout(this).apply {
                        addView(renderer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT))
                    }
                    // Only remote tracks get a visibility tracker sized to the overlay; other
                    // tracks use the plain renderer.
                    val visibility = (videoItem.track as? RemoteVideoTrack)
                        ?.let { NativeVideoVisibility(width, height) }
                    if (videoItem.track is RemoteVideoTrack && visibility != null) {
                        (videoItem.track as RemoteVideoTrack).addRenderer(renderer, visibility)
                    } else videoItem.track.addRenderer(renderer)
                    root.addView(container)
                    VideoOverlay(videoItem.track, renderer, container, visibility).also { renderers[id] = it }
                }
            }
            // The tracker and the incoming size hint follow the current overlay size on every
            // sync.
            overlay.visibility?.update(width, height)
            call.keepIncomingVideoSize(videoItem.key, width, height)
            overlay.container.updateCutouts(source.optJSONArray("cutouts"), scale)
            overlay.container.updateLabels(source.optJSONArray("labels"), scale)
            overlay.renderer.frame(width, height, source.optBoolean("contain"),
                source.optDouble("zoom", 1.0), source.optDouble("cx", 0.5), source.optDouble("cy", 0.5))
            // Position uses the same scale as size, so 40 page units at scale 3.0 become a 120 px
            // margin.
            val left = (source.optDouble("x") * scale).toInt()
            val top = (source.optDouble("y") * scale).toInt()
            val layout = overlay.container.layoutParams as? FrameLayout.LayoutParams
            // Layout params are only replaced when size or position changed.
            if (layout == null || layout.width != width || layout.height != height || layout.leftMargin != left || layout.topMargin != top) {
                overlay.container.layoutParams = FrameLayout.LayoutParams(width, height).apply {
                    leftMargin = left
                    topMargin = top
                }
            }
        }
        // Keys are copied first because removeRenderer changes the map during the loop.
        renderers.keys.toList().forEach { if (it !in wanted) removeRenderer(it) }
    }

    private fun removeRenderer(id: String) {
        renderers.remove(id)?.let {
            // The renderer is detached from its track before it is released.
            it.track.removeRenderer(it.renderer)
            root.removeView(it.container)
            it.renderer.release()
        }
    }

    private fun clearVideos() = renderers.keys.toList().forEach(::removeRenderer)

    // Tells the trusted page to run account maintenance when the device session reports it is due.
    private fun requestAccountMaintenance() {
        if (::web.isInitialized && active.get() === this && CallPolicy.trusted(web.url) && !isFinishing &&
            !isDestroyed &&
            (visible || CallService.instance?.hasActiveCall == true) &&
            appDeviceSession.maintenanceDue()) emit(JSONObject().put("kind", "auth-maintenance"))
    }
    // Posts a viewport restore to the trusted page, rechecking the activity state when it runs.
    private fun restorePageViewport() {
        if (!::web.isInitialized || !screenResumed || active.get() !== this||
            isFinishing || isDestroyed || isInPictureInPictureMode || !CallPolicy.trusted(web.url)) return
        // The posted block also checks that retainedWeb is still this WebView, so a replaced
        // WebView is not scripted.
        val webView = web
        webView.post {
            if (screenResumed && active.get() === this && retainedWeb === webView &&
                !isFinishing && !isDestroyed && !isInPictureInPictureMode &&
                CallPolicy.trusted(webView.url)) {
                webView.evaluateJavascript(
                    "window.__jalriVexRestoreViewport?.();",
                    null,
                )
            }
        }
    }
    private fun resumeAccountMaintenance() {
        requestAccountMaintenance()
        // A new ticker starts only if none is running, so repeated resumes do not stack loops; it
        // checks every 60 seconds.
        if (accountMaintenanceTicker?.isActive != true) accountMaintenanceTicker = scope.launch {
            while (isActive) {
                delay(60_000)
                requestAccountMaintenance()
            }
        }
    }
    override fun onResume() {
        super.onResume(); visible = true; screenResumed = true
        active = WeakReference(this)
        capturePermissions.resumed()
        CallService.instance?.setCameraForeground(true)
        miniWindow?.resumed()
        updateVolumeKeys()
        updateScreenAwake()
        if (::immersiveMode.isInitialized) immersiveMode.enter()
        if (::web.isInitialized) {
            web.onResume()
            restorePageViewport()
            resumeAccountMaintenance()
            emitCapturePermissions()
            emit(JSONObject().put("kind", "video-resume"))
            emit(JSONObject().put("kind", "chat-audio-volume-resync"))
            pendingPresenceNotice?.let { emit(JSONObject().put("kind", "presence-pending")) }
            CallService.instance?.emitMedia()
            scope.launch { onResumeWork() }
        }
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus)
        if (hasFocus) restorePageViewport()
        miniWindow?.focusChanged(hasFocus)
        if (hasFocus && ::web.isInitialized) emit(JSONObject().put("kind", "chat-audio-volume-resync"))
        // Immersive mode is not entered while the mini window is showing.
        if (hasFocus && miniWindow?.showing != true && ::immersiveMode.isInitialized) immersiveMode.enter()
    }
    override fun onUserLeaveHint() { super.onUserLeaveHint(); miniWindow?.leaveHint() }
    override fun onNewIntent(value: Intent) {
        super.onNewIntent(value)
        setIntent(value)
        // Kept so that onResume announces the notice again.
        pendingPresenceNotice = value.getStringExtra("jalrivex.presence.notice")
            ?.takeIf(PresencePush::validNotice)
        pendingPresenceNotice?.let { emit(JSONObject().put("kind", "presence-pending")) }
    }
    override fun onPictureInPictureModeChanged(inPip: Boolean, config: Configuration) {
        super.onPictureInPictureModeChanged(inPip, config)
        miniWindow?.modeChanged(inPip)
        // In picture-in-picture the activity counts as visible and the camera stays in the
        // foreground.
        if (inPip) {
            visible = true
            CallService.instance?.setCameraForeground(true)
        } else if (::web.isInitialized) {
            restorePageViewport()
            emit(JSONObject().put("kind", "video-resume"))
        }
        updateScreenAwake()
    }
    override fun onPause() {
        screenResumed = false
        updateScreenAwake()
        clearChatAudioKeys()
        // The recorder survives a pause while recorderRuntimePending is set; onStop cancels it in
        // all cases.
        if (!recorderRuntimePending) cancelWebRecorder(true)
        // After a pause, the activity stays visible only while the mini window is showing;
        // otherwise all overlays are cleared.
        miniWindow?.paused(); visible = miniWindow?.showing == true
        CallService.instance?.setCameraForeground(visible); if (!visible) clearVideos(); super.onPause()
    }
    override fun onStop() {
        screenResumed = false
        updateScreenAwake()
        clearChatAudioKeys()
        cancelWebRecorder(interrupted = true)
        visible = false; CallService.instance?.setCameraForeground(false)
        miniWindow?.stopped()
        super.onStop()
    }

}
