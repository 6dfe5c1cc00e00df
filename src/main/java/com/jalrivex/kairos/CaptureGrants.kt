/*
 * Holds two flags, one for microphone and one for camera.
 */
package com.jalrivex.kairos

data class CaptureGrants(
    val microphone: Boolean,
    val camera: Boolean,
)
