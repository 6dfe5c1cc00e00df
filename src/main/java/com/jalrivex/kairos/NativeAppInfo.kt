/*
 * Builds a JSON object with the app version, the build number and the OS version. It splices that
 * JSON into a bootstrap script in place of a fixed placeholder comment followed by null.
 */
package com.jalrivex.kairos

import android.content.Context
import android.os.Build
import org.json.JSONObject

object NativeAppInfo {
  private const val marker = "/*__SAME_GRACE_NATIVE_INFO__*/null"

  fun value(context: Context): JSONObject {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // longVersionCode exists from API 28; older devices fall back to the deprecated int
    // versionCode.
    val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
    return JSONObject()
      .put("appVersion", packageInfo.versionName.orEmpty())
      .put("appBuild", build.toString())
      .put("osName", "Android")
      .put("osVersion", Build.VERSION.RELEASE)
  }

  fun inject(context: Context, bootstrap: String): String {
    // Every occurrence of the marker is replaced, and a bootstrap without the marker throws
    // instead of passing through unchanged.
    check(bootstrap.contains(marker)) { "Native metadata marker is missing" }
    val replacement = value(context).toString()
    return bootstrap.replace(marker, replacement)
  }
}
