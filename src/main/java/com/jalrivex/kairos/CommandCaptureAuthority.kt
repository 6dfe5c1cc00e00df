/*
 * Checks the microphone intent, when given, both before and after requiring capture authority from
 * the call service.
 */
package com.jalrivex.kairos

internal suspend fun commandCaptureAuthority(
    micIntent: CallService.MicrophoneIntent?,
    call: CallService,
    camera: Boolean,
    connection: String,
) {
    micIntent?.let(call::requireMicrophoneIntent)
    call.requireCaptureAuthority(camera, connection)
    micIntent?.let(call::requireMicrophoneIntent)
}
