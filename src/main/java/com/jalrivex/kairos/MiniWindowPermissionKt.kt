@file:JvmName("MiniWindowPermissionKt")

package com.jalrivex.kairos

import android.app.AppOpsManager

fun miniWindowAccess(supported: Boolean, mode: Int?): MiniWindowAccess = when {
  !supported -> MiniWindowAccess.UNSUPPORTED
  // IGNORED and ERRORED count as denied, DEFAULT as allowed; null or any other mode is UNKNOWN.
  mode == AppOpsManager.MODE_IGNORED || mode == AppOpsManager.MODE_ERRORED -> MiniWindowAccess.DENIED
  mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT -> MiniWindowAccess.ALLOWED
  else -> MiniWindowAccess.UNKNOWN
}
