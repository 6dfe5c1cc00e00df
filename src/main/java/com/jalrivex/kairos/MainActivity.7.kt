package com.jalrivex.kairos

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import io.livekit.android.room.track.VideoTrack
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  private val renderers =
    LinkedHashMap<String, VideoOverlay>()

  private var miniWindow: CallMiniWindow? = null

  private data class VideoOverlay(
    val track: VideoTrack,
    val renderer: FramedVideoRenderer,
    val container: VideoMaskLayout,
    val visibility: NativeVideoVisibility?,
  )

  companion object {
    @SuppressLint("StaticFieldLeak")
    private var retainedWeb: WebView? = null
    var visible = false
      private set

    /**
     * Held weakly so the companion never keeps a destroyed activity alive.
     */
    private var active = WeakReference<MainActivity?>(null)
    private val fileChooser = WebFileChooser()
    internal val attachmentCapturePending: Boolean get() = fileChooser.capturing

    fun emit(value: JSONObject) {
      Handler(Looper.getMainLooper()).post {
        active.get()?.updateVolumeKeys()
        active.get()?.miniWindow?.refresh()
        refreshScreenAwake()
        // Dispatches only to a WebView whose current URL passes CallPolicy; the optional call
        // makes a missing __kairosDispatch a no-op.
        val web = retainedWeb?.takeIf { CallPolicy.trusted(it.url) } ?: return@post
        web.evaluateJavascript(
          "window.__kairosDispatch?.($value);",
          null,
        )
      }
    }

    internal fun refreshScreenAwake() {
      val runnable = Runnable {
        active.get()?.updateScreenAwake()
      }
      // Runs inline on the main thread and posts otherwise, so callers on the main thread see the
      // effect immediately.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        runnable.run()
        return
      }
      Handler(Looper.getMainLooper()).post(runnable)
    }

    fun clearVideoViews() {
      val runnable = Runnable {
        active.get()?.apply {
          clearVideos()
          miniWindow?.clearVideo()
        }
      }
      if (Looper.myLooper() == Looper.getMainLooper()) {
        runnable.run()
        return
      }
      Handler(Looper.getMainLooper()).post(runnable)
    }

    fun detachVideoTrack(track: VideoTrack) {
      check(Looper.myLooper() == Looper.getMainLooper())
      val activity = active.get() ?: return
      activity.miniWindow?.detach(track)
      // Iterates a copy because removeRenderer mutates renderers during the loop; tracks match by
      // identity.
      activity.renderers.toMap().forEach { (id, overlay) ->
        if (overlay.track === track) activity.removeRenderer(id)
      }
    }

    fun finishExitedPip(call: CallService) {
      check(Looper.myLooper() == Looper.getMainLooper())
      // Ignores exits reported by a service that is no longer the current instance.
      if (CallService.instance !== call) return
      active.get()
        ?.takeIf {
          it.isInPictureInPictureMode &&
            !it.isFinishing &&
            !it.isChangingConfigurations &&
            !it.isDestroyed
        }
        ?.finish()
    }

    internal suspend fun awaitCallService(
      timeoutMillis: Long = 6_000L,
      start: () -> Unit,
    ): CallService =
      withTimeoutOrNull(timeoutMillis) {
        // Resumes on the main thread, and clears pending after the first resume so a second state
        // change cannot resume the continuation twice.
        suspendCancellableCoroutine { continuation ->
          var pending: CancellableContinuation<CallService>? = continuation
          fun complete(service: CallService) {
            Handler(Looper.getMainLooper()).post {
              pending?.resume(service)
              pending = null
            }
          }
          CallService.onStateChanged = {
            CallService.instance?.let(::complete)
          }
          continuation.invokeOnCancellation {
            CallService.onStateChanged = null
          }
          // Checks for a service that is already running before start(), so the state change that
          // start() triggers is not the only way to complete.
          CallService.instance?.let(::complete)
          start()
        }
      } ?: error("Не удалось запустить системный звонок.")

    /**
     * Returns null for commands not handled here.
     */
    internal fun closeBridgeResult(
      command: String,
      connection: String,
    ): JSONObject? =
      when (command) {
        "close" -> JSONObject().put(
          "accepted",
          CallService.instance?.requestClose(connection) == true,
        )
        "events-close" -> JSONObject()
        else -> null
      }

    internal fun appAuthBridgeResult(
      command: String,
      args: JSONObject,
      session: () -> AppDeviceSession,
    ): JSONObject? =
      when (command) {
        "auth-logout-prepare" -> JSONObject().put(
          "attempt",
          session().prepareLogout(),
        )
        "auth-login-complete", "auth-login-start" -> JSONObject().also {
          session().loginCompleted()
        }
        "auth-logout-cancel" -> JSONObject().put(
          "cancelled",
          session().cancelLogout(args.optString("attempt")),
        )
        "auth-clear" -> JSONObject().put(
          "cleared",
          session().completeLogout(args.optString("attempt")),
        )
        else -> null
      }

    internal suspend fun authorizeCapture(
      camera: Boolean,
      microphoneGranted: Boolean = false,
      authority: suspend () -> Unit,
      function: suspend (Boolean) -> Boolean,
    ) {
      // With the microphone already granted, only the permission step runs and authority is
      // skipped.
      if (!camera && microphoneGranted) {
        measureMicrophoneStage("permission") { function(false) }
        return
      }
      if (!camera) {
        measureMicrophoneStage("authority") { authority() }
      } else {
        authority()
      }
      val granted =
        if (camera) function(false)
        else measureMicrophoneStage("permission") {
          function(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        }
      // For the microphone, authority runs again only when permission was granted; the camera path
      // always runs it twice.
      if (!camera) {
        if (granted) {
          measureMicrophoneStage("authority_after_permission") { authority() }
        }
      } else {
        authority()
      }
    }
  }
}
