/*
 * Runs picture-in-picture for a video call: it decides when the activity may enter, builds the PiP
 * parameters with a close action and optional previous/next actions, and shows one selected call
 * video in a full-size tile laid over root while the main UI is hidden. The host activity drives
 * it through leaveHint, modeChanged, resumed, paused, focusChanged, stopped and hostDestroyed,
 * which set hostResumed/entering and mostly end in refresh. refresh re-pushes the parameters, then
 * either updates the PiP video or offers a permission dialog. PendingIntents for exit and
 * navigation are cached and rebuilt when the call or its exit intent changes. A weak reference to
 * the newest instance lets dispatchVideoAction route navigation broadcasts here, and close undoes
 * everything and restores the main UI.
 */
package com.jalrivex.kairos

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Icon
import android.os.Build
import android.os.PowerManager
import android.util.Rational
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.VideoTrack
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * showMain toggles the main UI, clearMainVideos runs once when the PiP tile is first built, and
 * isCurrentHost gates both the finished-PiP exit and broadcast navigation.
 */
class CallMiniWindow(
    private val activity: Activity,
    private val root: FrameLayout,
    private val showMain: (Boolean) -> Unit,
    private val clearMainVideos: () -> Unit,
    private val isCurrentHost: () -> Boolean,
) : AutoCloseable {
    // The newest window receives the PiP previous/next video broadcasts.
    init {
        active = WeakReference(this)
    }

    private val permission = MiniWindowPermission(activity)
    /**
     * Random hex nonce, passed to pipExitIntent so the exit intent belongs to this window
     * instance.
     */
    private val exitHostNonce = UUID.randomUUID().toString().replace("-", "")
    private val selection = PipVideoSelection()
    /**
     * dispatchVideoAction compares an incoming broadcast action against these package-prefixed
     * strings to pick the direction.
     */
    private val previousAction = "${activity.packageName}.PIP_VIDEO_PREVIOUS"
    private val nextAction = "${activity.packageName}.PIP_VIDEO_NEXT"
    private val aspect = Rational(4, 3)
    private var container: FrameLayout? = null
    private var renderer: FramedVideoRenderer? = null
    private var track: VideoTrack? = null
    private var exitPending: PendingIntent? = null
    private var exitIntent: Intent? = null
    private var exitCall: CallService? = null
    private var previousPending: PendingIntent? = null
    private var nextPending: PendingIntent? = null
    private var visibility: NativeVideoVisibility? = null
    private var permissionDialog: AlertDialog? = null
    private var permissionCall: CallService? = null
    /**
     * True from enter() asking for PiP until modeChanged or resumed reports the real mode, so
     * showing counts the handshake as PiP.
     */
    private var entering = false
    private var hostResumed = false
    /**
     * Set when PiP starts and cleared on a resume outside PiP, so stopped can tell a PiP session
     * from plain backgrounding.
     */
    private var wasMini = false
    /**
     * Snapshot of the call and a copy of its exit intent taken when PiP starts; exitFinishedPip
     * checks them against the live call.
     */
    private var miniCall: CallService? = null
    private var miniExitIntent: Intent? = null

    /**
     * Eligible only with no pending attachment capture, access that is neither UNSUPPORTED nor
     * DENIED, and a current call that has video.
     */
    private fun eligible(access: MiniWindowAccess = permission.access()) =
        !MainActivity.attachmentCapturePending &&
            access != MiniWindowAccess.UNSUPPORTED &&
            access != MiniWindowAccess.DENIED &&
            CallService.instance?.hasVideoCall == true

    private fun params(access: MiniWindowAccess = permission.access()): PictureInPictureParams = PictureInPictureParams.Builder()
        .setAspectRatio(aspect)
        .also { builder ->
            exitAction()?.let { exit ->
                val limit = activity.maxNumPictureInPictureActions
                // True only with more than one selectable video; a missing call yields false.
                val paging = CallService.instance?.videos?.values?.let { selection.count(it) > 1 } == true
                // Layout by the system's action limit: with 3 or more it is previous, exit, next;
                // with 2 it is exit, next; otherwise exit alone. Navigation actions stay visible
                // but are disabled when paging is false.
                val actions = when {
                    limit >= 3 -> listOf(navigationAction(true).apply { isEnabled = paging }, exit, navigationAction(false).apply { isEnabled = paging })
                    limit >= 2 -> listOf(exit, navigationAction(false).apply { isEnabled = paging })
                    else -> listOf(exit)
                }
                builder.setActions(actions)
                // On Android 13 and later the same exit action is also the PiP close button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) builder.setCloseAction(exit)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later the system enters PiP on its own when eligible, which is
                // why leaveHint only calls enter() on older versions.
                builder.setAutoEnterEnabled(eligible(access))
                builder.setSeamlessResizeEnabled(false)
            }
        }
        .build()

    /**
     * Returns null and drops every cached intent when there is no call or it gives no exit intent.
     */
    private fun exitAction(): RemoteAction? {
        val call = CallService.instance
        val created = call?.pipExitIntent(exitHostNonce)
        if (created == null) {
            exitPending?.cancel()
            exitPending = null
            exitIntent = null
            exitCall = null
            clearNavigation()
            return null
        }
        // Rebuilds only when the call instance changed or the new intent does not filterEquals the
        // cached one. Navigation is cleared first because its broadcasts copy the exit intent's
        // data.
        if (call != exitCall || exitIntent?.filterEquals(created) != true) {
            clearNavigation()
            exitPending?.cancel()
            exitPending = PendingIntent.getService(
                activity,
                73,
                created,
                PendingIntent.FLAG_IMMUTABLE,
            )
            exitCall = call
            exitIntent = created
        }
        // Labels are Russian when the first locale's language is ru, English otherwise.
        val ru = activity.resources.configuration.locales[0]?.language == "ru"
        val icon = Icon
            .createWithResource(activity, R.drawable.ic_close_application)
            .setTintMode(PorterDuff.Mode.DST)
        val text = if (ru) "Закрыть приложение" else "Close app"
        val description = if (ru) {
            "Завершить разговор, выключить микрофон и камеру и закрыть приложение. Вход в аккаунт сохранится."
        } else {
            "End the call, turn off microphone and camera, and close the app. Stay signed in."
        }
        return RemoteAction(icon, text, description, exitPending!!)
    }

    /**
     * Creates each direction's broadcast PendingIntent once and caches it, using request codes 74
     * and 75. It reads exitIntent, so it is only called from params after exitAction returned an
     * action.
     */
    private fun navigationAction(previous: Boolean): RemoteAction {
        val action = if (previous) previousAction else nextAction
        val pending = (if (previous) previousPending else nextPending) ?: PendingIntent.getBroadcast(
            activity,
            if (previous) 74 else 75,
            Intent(activity, PipVideoReceiver::class.java)
                .setAction(action)
                .setData(exitIntent!!.data),
            PendingIntent.FLAG_IMMUTABLE,
        ).also {
            if (previous) previousPending = it else nextPending = it
        }
        val ru = activity.resources.configuration.locales[0]?.language == "ru"
        val text = if (previous) if (ru) "Предыдущее видео" else "Previous video"
        else if (ru) "Следующее видео" else "Next video"
        return RemoteAction(
            Icon.createWithResource(activity, if (previous) R.drawable.ic_pip_previous else R.drawable.ic_pip_next),
            text,
            text,
            pending,
        )
    }

    /**
     * Also resets the selection, so the first video is chosen again after the exit intent changes.
     */
    private fun clearNavigation() {
        previousPending?.cancel()
        nextPending?.cancel()
        previousPending = null
        nextPending = null
        selection.clear()
    }

    val showing: Boolean get() = entering || activity.isInPictureInPictureMode

    fun refresh(allowPermissionOffer: Boolean = true) {
        val access = permission.access()
        val current = CallService.instance
        // A shown offer is closed once it no longer fits: a different call, no video, access no
        // longer DENIED, or the host not resumed.
        if (permissionDialog != null && (
                current != permissionCall ||
                    current?.hasVideoCall != true ||
                    access != MiniWindowAccess.DENIED ||
                    !hostResumed
                )
        ) dismissPermissionOffer()
        if (access == MiniWindowAccess.UNSUPPORTED) return
        // Failures while setting parameters are ignored; the rest of refresh still runs.
        runCatching { activity.setPictureInPictureParams(params(access)) }
        if (showing) {
            // In PiP without an active call the activity finishes.
            if (current?.hasActiveCall == true) showVideo() else activity.finish()
        } else if (allowPermissionOffer) {
            offerPermission(current, access)
        }
    }

    fun enter(): Boolean {
        if (!eligible()) return false
        if (showing) return true
        // The tile is prepared before the request so PiP opens on the video; a rejected or
        // throwing request reverts to the main UI.
        entering = true
        showVideo()
        val accepted = runCatching { activity.enterPictureInPictureMode(params()) }
            .getOrDefault(false)
        if (!accepted) {
            entering = false
            restoreMain()
        }
        return accepted
    }

    fun leaveHint() {
        hostResumed = false
        dismissPermissionOffer()
        // Before Android 12 PiP must be requested here. Later versions rely on auto-enter, so this
        // only refreshes without offering a dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enter() else refresh(false)
    }

    fun modeChanged(active: Boolean) {
        entering = false
        if (active) {
            dismissPermissionOffer()
            wasMini = true
            // Refreshes the exit cache so the snapshot below holds the current call and intent.
            exitAction()
            miniCall = exitCall
            miniExitIntent = exitIntent?.let(::Intent)
            showVideo()
        } else {
            restoreMain()
        }
    }

    fun resumed() {
        hostResumed = true
        // Resumed outside PiP ends the mini session: the snapshot is cleared and the main UI
        // returns.
        if (!activity.isInPictureInPictureMode) {
            entering = false
            wasMini = false
            miniCall = null
            miniExitIntent = null
            restoreMain()
        }
        refresh()
    }

    fun paused() {
        hostResumed = false
        dismissPermissionOffer()
    }

    fun focusChanged(focused: Boolean) {
        if (focused && hostResumed) refresh()
    }

    private fun offerPermission(call: CallService?, access: MiniWindowAccess) {
        if (permissionDialog != null || activity.isFinishing || activity.isDestroyed || !hostResumed || !activity.hasWindowFocus() || showing || call == null || !call.hasVideoCall || access != MiniWindowAccess.DENIED) return
        // The shared gate in the companion must grant the offer, otherwise no dialog appears.
        if (!permissionOffers.claim(call, true, true, access, permission.settingsIntent() != null)) return
        val created = AlertDialog.Builder(activity)
            .setTitle("Разрешить мини-окно?")
            .setMessage("Видео останется видно при сворачивании. Откроются настройки Android.")
            .setPositiveButton("Настройки") { _, _ ->
                if (hostResumed && CallService.instance === call && call.hasVideoCall) {
                    // Settings open only if access is still DENIED; a toast appears when they
                    // cannot be opened.
                    if (permission.access() == MiniWindowAccess.DENIED && !permission.openSettings()) {
                        Toast.makeText(
                            activity,
                            "Настройки мини-окна недоступны.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    refresh(false)
                }
            }
            .setNegativeButton("Не сейчас", null)
            .create()
        permissionDialog = created
        permissionCall = call
        // Clears state only if this dialog is still the current one, so dismissing an old dialog
        // cannot wipe a newer one.
        created.setOnDismissListener {
            if (permissionDialog === created) {
                permissionDialog = null
                permissionCall = null
            }
        }
        runCatching { created.show() }.onFailure { dismissPermissionOffer() }
    }

    /**
     * Fields are cleared before dismiss, so the dismiss listener's identity check finds nothing to
     * clear.
     */
    private fun dismissPermissionOffer() {
        val dialog = permissionDialog
        permissionDialog = null
        permissionCall = null
        runCatching { dialog?.dismiss() }
    }

    fun stopped() {
        // If the finished PiP was exited here, the camera is left alone.
        if (exitFinishedPip()) return
        val locked = activity.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
        val screenOff = activity.getSystemService(PowerManager::class.java)?.isInteractive == false
        // The camera is hidden unless this was a PiP session on an unlocked, interactive screen.
        // For example, PiP with the screen turned off gives wasMini=true and screenOff=true, so
        // the camera is hidden.
        CallService.instance?.hideCameraForWindow(!wasMini || locked || screenOff)
    }

    fun hostDestroyed() {
        exitFinishedPip()
    }

    private fun exitFinishedPip(): Boolean {
        val call = miniCall
        val intent = miniExitIntent
        val locked = activity.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
        val screenOn = activity.getSystemService(PowerManager::class.java)?.isInteractive != false
        if (!shouldExitFinishedPip(
                wasPip = wasMini,
                finishing = activity.isFinishing,
                changingConfiguration = activity.isChangingConfigurations,
                locked = locked,
                interactive = screenOn,
                currentHost = isCurrentHost(),
                currentCall = call != null && CallService.instance === call && intent != null && call.acceptsPipExit(intent),
            )
        ) return false
        return call!!.exitFromPip(intent!!)
    }

    private fun showVideo() {
        val call = CallService.instance
        val room = call?.room ?: return
        var tile = container
        // Built once: a dark green tile with the launcher icon centred at 64×64 px sits behind the
        // video, and the main UI is hidden and its videos cleared only then.
        if (tile == null) {
            tile = FrameLayout(activity).apply {
                setBackgroundColor(Color.rgb(20, 38, 31))
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.mipmap.ic_launcher)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    FrameLayout.LayoutParams(64, 64, Gravity.CENTER),
                )
            }
            root.addView(tile, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            container = tile
            // Re-fits the renderer whenever the tile is laid out.
            tile.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resize() }
            showMain(false)
            clearMainVideos()
        }
        val item = selection.current(call.videos.values)
        // The renderer is swapped only when the selected track changes; if no video is selected,
        // the old one is released and nothing is added.
        if (item?.track !== track) {
            releaseVideo()
            item?.let {
                val next = FramedVideoRenderer(activity)
                room.initVideoRenderer(next)
                next.setMirror(it.local)
                next.isClickable = false
                next.isFocusable = false
                tile.addView(next, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                renderer = next
                track = it.track
                // Only remote tracks get a visibility object, sized to the tile and at least 1×1
                // before the first layout.
                val nextVisibility = (it.track as? RemoteVideoTrack)?.let { _ ->
                    NativeVideoVisibility(
                        tile.width.coerceAtLeast(1),
                        tile.height.coerceAtLeast(1),
                    )
                }
                visibility = nextVisibility
                if (it.track is RemoteVideoTrack && nextVisibility != null) {
                    it.track.addRenderer(next, nextVisibility)
                } else {
                    it.track.addRenderer(next)
                }
            }
        }
        resize()
    }

    private fun resize() {
        container?.let {
            // Clamped to 1 so a tile not yet laid out never passes zero sizes to the visibility
            // object or the renderer.
            val width = it.width.coerceAtLeast(1)
            val height = it.height.coerceAtLeast(1)
            visibility?.update(width, height)
            renderer?.frame(width, height, true, 1.0, .5, .5)
        }
    }

    private fun releaseVideo() {
        val oldRenderer = renderer
        // Fields are cleared before teardown; the renderer then leaves the track, then the tile,
        // and only then is released.
        val oldTrack = track; renderer = null; track = null
        visibility?.close()
        visibility = null
        if (oldRenderer != null) {
            cameraCleanup { oldTrack?.removeRenderer(oldRenderer) }
            container?.removeView(oldRenderer)
            cameraCleanup { oldRenderer.release() }
        }
    }

    /**
     * Ignores tracks other than the one currently shown.
     */
    fun detach(value: VideoTrack) { if (track === value) releaseVideo() }
    fun clearVideo() { releaseVideo() }

    private fun restoreMain() {
        releaseVideo()
        container?.let(root::removeView)
        container = null
        showMain(true)
    }

    override fun close() {
        hostResumed = false
        dismissPermissionOffer()
        entering = false
        exitPending?.cancel()
        exitPending = null
        exitIntent = null
        exitCall = null
        miniCall = null
        miniExitIntent = null
        clearNavigation()
        // The weak reference is cleared only if it still points here, so a newer window stays
        // registered.
        if (active.get() === this) active.clear()
        restoreMain()
    }

    companion object {
        /**
         * Shared by every instance, so offer claims span all windows.
         */
        private val permissionOffers = MiniWindowOfferGate()
        private var active = WeakReference<CallMiniWindow>(null)
        internal fun dispatchVideoAction(intent: Intent) {
            val window = active.get()
            // Navigation runs only when this window shows PiP for the current host on a live
            // activity, at least two videos exist, the cached call is still the live one, the
            // broadcast carries the exit intent's data, and the call still accepts that intent.
            if (window?.exitCall != null && window.exitIntent != null &&
                window.showing && window.isCurrentHost() &&
                !window.activity.isFinishing && !window.activity.isDestroyed &&
                window.selection.count(window.exitCall!!.videos.values) >= 2 &&
                CallService.instance === window.exitCall &&
                intent.data == window.exitIntent!!.data &&
                window.exitCall!!.acceptsPipExit(window.exitIntent!!)
            ) {
                // An unknown action ends handling; previous steps by -1 and next by +1.
                val direction = when (intent.action) {
                    window.previousAction -> -1
                    window.nextAction -> 1
                    else -> return
                }
                window.selection.move(window.exitCall!!.videos.values, direction)
                // Refreshing pushes the newly selected video and fresh parameters without offering
                // a dialog.
                window.refresh(false)
            }
        }
    }
}
