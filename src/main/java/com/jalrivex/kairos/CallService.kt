package com.jalrivex.kairos

import android.os.SystemClock
import org.json.JSONObject

/**
 * Accepts either a JSON boolean true or the integer 1; a missing key counts as false.
 */
private fun JSONObject.allowed(key: String) = optBoolean(key, false) || opt(key) == 1

suspend fun <T> measureMicrophoneStage(stage: String, operation: suspend () -> T): T {
    val startedAt = SystemClock.elapsedRealtime()
    return try {
        operation()
    } finally {
        // Runs in finally, so the stage's time is recorded even when the operation throws.
        MicrophoneTimings.record(stage, SystemClock.elapsedRealtime() - startedAt)
    }
}
