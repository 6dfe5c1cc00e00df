/*
 * Holds two flags marking microphone and camera as blocked.
 */
package com.jalrivex.kairos

data class CapturePermissionBlocked(
    val microphone: Boolean,
    val camera: Boolean,
)
