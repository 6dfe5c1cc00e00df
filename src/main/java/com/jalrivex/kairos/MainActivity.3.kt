package com.jalrivex.kairos

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.activity.ComponentActivity
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var web: WebView

    private var permissionWaiter: CompletableDeferred<Boolean>? = null

    private var documentGeneration = 0L
    private var recorderRuntimePending = false

    /**
     * Returns an empty object on success and throws on any refusal, releasing recorder access
     * before rethrowing so the caller gets the original error.
     */
    private suspend fun prepareWebRecorder(args: JSONObject, document: Long): JSONObject {
        val recordingId = args.optString("recordingId")
        // A stale document generation or an untrusted page aborts before any recorder access is
        // claimed.
        check(document == documentGeneration && CallPolicy.trusted(web.url)) { "Нажмите кнопку диктофона ещё раз." }
        check(getRecorderAccess().begin(recordingId, document, args.optBoolean("userInitiated"))) {
            "Нажмите кнопку диктофона ещё раз."
        }
        try {
            val call = CallService.getInstance()
            val publication = call?.room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
            // Before Android 10, a voice note is refused while the call's microphone is live.
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                publication?.track != null && publication.muted.not()
            ) {
                throw CapturePermissionFailure(
                    "voice_recording_busy",
                    "Чтобы записать голосовое сообщение, сначала выключите свой микрофон в комнате."
                )
            }
            val decision = getCapturePermissions().action(Manifest.permission.RECORD_AUDIO, true)
            when (decision) {
                CapturePermissionAction.REQUEST -> {
                    // Only one runtime prompt may be in flight, since every request shares the
                    // single permissionWaiter.
                    check(permissionWaiter == null) { "Сначала ответьте на запрос разрешения." }
                    // Stays true only while the runtime prompt for the recorder is open, and the
                    // finally block clears it on every exit.
                    recorderRuntimePending = true
                    val waiter = CompletableDeferred<Boolean>()
                    permissionWaiter = waiter
                    try {
                        getCapturePermissions().requested(Manifest.permission.RECORD_AUDIO)
                        // Both runtime requests in this class use request code 31.
                        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 31)
                        if (waiter.await().not()) {
                            throw CapturePermissionFailure(
                                "voice_recording_permission_denied",
                                "Разрешите доступ к микрофону, чтобы записать голосовое сообщение."
                            )
                        }
                        // Waits at most 10 × 50 ms = 500 ms for window focus to return after the
                        // system dialog, with no delay once focus is back.
                        repeat(10) {
                            if (hasWindowFocus().not()) delay(50)
                        }
                    } finally {
                        // The identity check leaves a newer waiter in place.
                        if (permissionWaiter === waiter) permissionWaiter = null
                        recorderRuntimePending = false
                    }
                }
                CapturePermissionAction.SETTINGS -> {
                    // Access is released before leaving for settings, because the user must tap
                    // the recorder again afterwards.
                    getRecorderAccess().cancel(recordingId)
                    if (getCapturePermissions().openSettings(Manifest.permission.RECORD_AUDIO)) {
                        throw CapturePermissionFailure(
                            "capture_settings_opened",
                            "Разрешите микрофон в настройках приложения, затем нажмите диктофон снова."
                        )
                    }
                    throw CapturePermissionFailure(
                        "voice_recording_permission_denied",
                        "Разрешите доступ к микрофону, чтобы записать голосовое сообщение."
                    )
                }
                CapturePermissionAction.GRANTED -> Unit
                CapturePermissionAction.DENIED -> throw CapturePermissionFailure(
                    "voice_recording_cancelled",
                    "Запись отменена."
                )
            }
        } catch (error: Exception) {
            getRecorderAccess().cancel(recordingId)
            getRecorderSilence().stop()
            throw error
        }
        try {
            // Recheck the document before arming native recording.
            check(document == documentGeneration && getRecorderAccess().arm(recordingId, document)) {
                "Запись отменена."
            }
            // Silence starts only after access is armed, and the next check confirms the recording
            // was not replaced or interrupted while it started.
            getRecorderSilence().start()
            check(getRecorderAccess().current(recordingId, document)) {
                "Микрофон прерван. Запишите сообщение заново."
            }
        } catch (error: Exception) {
            getRecorderAccess().cancel(recordingId)
            getRecorderSilence().stop()
            throw error
        }
        return JSONObject()
    }

    /**
     * Returns true only when a runtime prompt was shown and granted, and false when permission was
     * already held.
     */
    private suspend fun permission(
        camera: Boolean,
        userInitiated: Boolean,
        call: CallService,
        microphoneIntent: CallService.MicrophoneIntent? = null,
        mustBeGranted: Boolean = false,
    ): Boolean {
        check(visible) {
            "Вернитесь в KAIROS, чтобы включить устройство."
        }
        val permission = if (camera) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        check(permissionWaiter == null) { "Сначала ответьте на запрос разрешения." }
        // This mode never prompts and only confirms the permission is still held.
        if (mustBeGranted) {
            if (getCapturePermissions().isGranted(permission).not()) {
                throw CapturePermissionFailure("capture_permission_changed", "Разрешение микрофона изменилось. Нажмите кнопку ещё раз.")
            }
            return false
        }
        when (getCapturePermissions().action(permission, userInitiated)) {
            CapturePermissionAction.GRANTED -> return false
            CapturePermissionAction.REQUEST -> Unit
            CapturePermissionAction.SETTINGS -> {
                // Denial and settings paths cancel the pending intent so the call does not keep
                // waiting for a device.
                if (microphoneIntent != null) call.cancelMicrophoneIntent(microphoneIntent) else call.cancelCapturePermissionIntent(camera)
                val opened = getCapturePermissions().openSettings(permission)
                throw CapturePermissionFailure(
                    if (opened) "capture_settings_opened" else "capture_settings_unavailable",
                    if (opened) "Разрешите доступ в настройках Android и нажмите кнопку ещё раз." else "Не удалось открыть настройки приложения. Повторите нажатие."
                )
            }
            CapturePermissionAction.DENIED -> {
                if (microphoneIntent != null) call.cancelMicrophoneIntent(microphoneIntent) else call.cancelCapturePermissionIntent(camera)
                throw CapturePermissionFailure("capture_permission_denied", if (camera) "Доступ к камере не разрешён. Нажмите кнопку камеры ещё раз." else "Доступ к микрофону не разрешён. Нажмите кнопку микрофона ещё раз.")
            }
        }
        val waiter = CompletableDeferred<Boolean>()
        permissionWaiter = waiter
        // On Android 12 and later a microphone request also asks for Bluetooth connect when it is missing.
        val requested = if (camera || Build.VERSION.SDK_INT < 31 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            arrayOf(permission)
        } else {
            arrayOf(permission, Manifest.permission.BLUETOOTH_CONNECT)
        }
        try {
            getCapturePermissions().requested(permission)
            requestPermissions(requested, 31)
            val granted = waiter.await()
            // The capture permission is queried again instead of relying on the awaited result
            // alone.
            if (granted.not() || getCapturePermissions().isGranted(permission).not()) {
                if (microphoneIntent != null) call.cancelMicrophoneIntent(microphoneIntent) else call.cancelCapturePermissionIntent(camera)
                throw CapturePermissionFailure("capture_permission_denied", if (camera) "Доступ к камере не разрешён." else "Доступ к микрофону не разрешён.")
            }
        } finally {
            // Cleared on every exit so a later call can prompt again.
            permissionWaiter = null
        }
        return true
    }

    companion object {
        // Whether the activity is currently shown to the user.
        var visible = false
            private set
    }
}
