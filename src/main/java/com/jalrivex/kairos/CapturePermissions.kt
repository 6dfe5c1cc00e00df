/*
 * Decides how the app should handle the microphone and camera permissions: treat one as granted or
 * denied, show the system prompt, or send the user to the app's settings page. Every outside
 * effect is a constructor lambda that can be replaced: the permission check, the stored "already
 * asked" flags, the rationale check, intent resolution, activity launch and the clock. Call
 * requested() after showing the system prompt, so that a later refusal counts as blocked. Call
 * resumed() when the screen returns, so that a pending settings trip is cleared and grants are
 * recorded.
 */
package com.jalrivex.kairos

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat

class CapturePermissions(
    private val context: Context,
    private val foreground: () -> Boolean,
    private val granted: (String) -> Boolean = { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED },
    private val previouslyRequested: (String) -> Boolean = { context.getSharedPreferences("capture-permissions", Context.MODE_PRIVATE).getBoolean(it, false) },
    private val markRequested: (String) -> Unit = { context.getSharedPreferences("capture-permissions", Context.MODE_PRIVATE).edit().putBoolean(it, true).apply() },
    private val rationale: (String) -> Boolean = { false },
    private val canResolve: (Intent) -> Boolean = { it.resolveActivity(context.packageManager) != null },
    private val launch: (Intent) -> Unit = { context.startActivity(it) },
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    private var lastSettingsAt: Long? = null
    private var settingsInFlight = false

    fun isGranted(permission: String): Boolean = granted(permission)

    fun blocked(): CapturePermissionBlocked = CapturePermissionBlocked(
        blockedOn(Manifest.permission.RECORD_AUDIO),
        blockedOn(Manifest.permission.CAMERA),
    )

    // The branch order matters: background always wins, then an existing grant. The prompt is
    // offered only while the permission was never asked and no rationale is due; otherwise
    // settings is offered only on a user tap. Example: asked before, not granted, userInitiated
    // false gives DENIED.
    fun action(permission: String, userInitiated: Boolean): CapturePermissionAction = when {
        !foreground() -> CapturePermissionAction.DENIED
        granted(permission) -> CapturePermissionAction.GRANTED
        !previouslyRequested(permission) && !rationale(permission) -> CapturePermissionAction.REQUEST
        userInitiated -> CapturePermissionAction.SETTINGS
        else -> CapturePermissionAction.DENIED
    }

    fun requested(permission: String) = markRequested(permission)

    fun openSettings(permission: String): Boolean {
        // Refuses under the same conditions under which action() would not pick SETTINGS, and also
        // refuses while an earlier trip is still pending.
        if (!foreground() || granted(permission) || settingsInFlight ||
            (!previouslyRequested(permission) && !rationale(permission))
        ) return false
        val now = clock()
        // Two launches closer than 1,500 ms apart are refused.
        lastSettingsAt?.let { if (now - it < 1_500) return false }
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        // If resolving or launching throws, the result is false and neither the pending flag nor
        // the timestamp is set.
        return runCatching {
            if (!canResolve(intent)) return false
            launch(intent)
            settingsInFlight = true
            lastSettingsAt = now
            true
        }.getOrDefault(false)
    }

    // Stores each granted permission as requested, so that after a later revoke it follows the
    // asked-before path.
    fun resumed(): CaptureGrants {
        settingsInFlight = false
        val audio = granted(Manifest.permission.RECORD_AUDIO)
        val camera = granted(Manifest.permission.CAMERA)
        if (audio) markRequested(Manifest.permission.RECORD_AUDIO)
        if (camera) markRequested(Manifest.permission.CAMERA)
        return CaptureGrants(audio, camera)
    }

    private fun blockedOn(permission: String) =
        !granted(permission) && (previouslyRequested(permission) || rationale(permission))
}
