/*
 * Reports whether picture-in-picture is supported and allowed for this app, and opens the system
 * picture-in-picture settings page for the app when access is denied. Platform lookups are
 * injected as lambdas with Android defaults. Each lookup is wrapped in runCatching, so an
 * exception counts as unsupported, unknown, unresolvable or a failed launch.
 */
package com.jalrivex.kairos

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.Settings

class MiniWindowPermission(
  private val context: Context,
  private val hasFeature: () -> Boolean = {
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  },
  private val readMode: () -> Int? = {
    context.getSystemService(AppOpsManager::class.java)?.checkOpNoThrow(
      AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
      Process.myUid(),
      context.packageName
    )
  },
  private val canResolve: (Intent) -> Boolean = { intent ->
    intent.resolveActivity(context.packageManager) != null
  },
  private val launch: (Intent) -> Unit = context::startActivity
) {
  fun access(): MiniWindowAccess {
    // A failed feature lookup counts as unsupported, and a failed or null app-op read falls
    // through to UNKNOWN in miniWindowAccess.
    if (!runCatching(hasFeature).getOrDefault(false)) return MiniWindowAccess.UNSUPPORTED
    return miniWindowAccess(true, runCatching(readMode).getOrNull())
  }

  fun settingsIntent(): Intent? {
    if (!runCatching(hasFeature).getOrDefault(false)) return null
    val intent = Intent(
      Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS,
      Uri.fromParts("package", context.packageName, null)
    )
    // Returns null when no activity can handle the intent, so openSettings gives up instead of
    // launching it.
    return intent.takeIf { runCatching { canResolve(it) }.getOrDefault(false) }
  }

  fun openSettings(): Boolean {
    // Only a DENIED state leads to the settings screen; true means the activity started without an
    // exception.
    if (access() != MiniWindowAccess.DENIED) return false
    val intent = settingsIntent() ?: return false
    return runCatching { launch(intent); true }.getOrDefault(false)
  }
}

/**
 * Example: MODE_DEFAULT yields ALLOWED, while an unlisted mode such as MODE_FOREGROUND, or null,
 * yields UNKNOWN.
 */
fun miniWindowAccess(supported: Boolean, mode: Int?): MiniWindowAccess = when {
  !supported -> MiniWindowAccess.UNSUPPORTED
  mode == AppOpsManager.MODE_IGNORED || mode == AppOpsManager.MODE_ERRORED -> MiniWindowAccess.DENIED
  mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT -> MiniWindowAccess.ALLOWED
  else -> MiniWindowAccess.UNKNOWN
}
