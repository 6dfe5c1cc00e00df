package com.jalrivex.kairos

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  internal lateinit var web: WebView
  private val scope: CoroutineScope = MainScope()
  private val chatAudioPlayback = ChatAudioPlayback()
  internal var webRecorderRequest: PermissionRequest? = null
  private var pendingPresenceNotice: String? = null
  private var presencePermission: CompletableDeferred<Boolean>? = null
  internal var documentGeneration = 0L

  /**
   * Bridge entry point. document is the page generation the call came from; most branches reject
   * it once documentGeneration has moved on, so replies never reach a reloaded page.
   */
  suspend fun command(name: String, args: JSONObject, document: Long): JSONObject {
    // Connection-bound commands need a live call for the same connection.
    if (
      name in setOf(
        "voice",
        "personal-blocks",
        "mic",
        "camera",
        "camera-background",
        "music-mode",
        "switch-camera",
        "restore",
      )
    ) {
      // Checked before dispatch, so every connection-bound command fails when no call exists or
      // the call belongs to another connection.
      val call = CallService.getInstance()
        ?: throw IllegalStateException("Сначала войдите в комнату.")
      call.requireConnection(args.optString("connection"))
    }
    return when (name) {
      "ui-feedback" -> {
        if (
          visible && hasWindowFocus() &&
          !isInPictureInPictureMode && documentGeneration == document &&
          CallPolicy.trusted(web.url)
        ) {
          uiFeedback.play("tap")
        }
        JSONObject()
      }
      "chat-audio-volume" -> {
        if (
          !CallPolicy.trusted(web.url) ||
          active.get() !== this ||
          documentGeneration != document
        ) throw IllegalStateException("Откройте приложение, чтобы управлять воспроизведением.")
        val playbackId = args.optString("playbackId")
        val active = visible && hasWindowFocus() &&
          !isInPictureInPictureMode && !isFinishing && !isDestroyed
        // playing must be a real JSON Boolean; a string such as "true" is rejected. A false result
        // from update means this playbackId is no longer playing.
        if (args.opt("playing") !is Boolean || !chatAudioPlayback.update(
          document,
          playbackId,
          args.getBoolean("playing"),
          active,
        )
        ) throw IllegalStateException("Воспроизведение уже завершено.")
        if (args.getBoolean("playing")) {
          // Uses the live call's chat volume when a call is active, otherwise the companion-wide
          // standalone volume shared by every activity instance.
          val chatVolume = CallService.getInstance()
            ?.takeIf { it.hasActiveCall }
            ?.chatMediaVolume ?: standaloneChatVolume
          chatVolume.apply(getSystemService(AudioManager::class.java))
        }
        updateVolumeKeys()
        JSONObject()
      }
      "presence-enable" -> {
        // Re-evaluated after each suspension, because the page, focus or activity can change while
        // the permission dialog or sync is pending.
        fun trusted() = active.get() === this@MainActivity &&
          documentGeneration == document && CallPolicy.trusted(web.url) &&
          !isFinishing && !isDestroyed
        if (
          !trusted() || !visible || !hasWindowFocus() ||
          !args.optBoolean("userInitiated")
        )
          throw IllegalStateException("Нажмите настройку уведомлений в профиле.")
        PresencePush.channel(applicationContext)
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
          ) != PackageManager.PERMISSION_GRANTED
        ) {
          // Only one notification permission request may be open at a time; a second caller is
          // refused rather than queued.
          if (presencePermission != null) {
            throw IllegalStateException("Ответьте на запрос Android.")
          }
          val answer = CompletableDeferred<Boolean>()
          presencePermission = answer
          try {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 42)
            // Waits at most 45 seconds. The answer is ignored and PresencePush.allowed is checked
            // afterwards, so a timeout and a denial end the same way.
            withTimeoutOrNull(45_000) { answer.await() }
          } finally {
            // Cleared only if it is still this request's deferred, so a newer request's slot is
            // never dropped.
            if (presencePermission === answer) presencePermission = null
          }
        }
        if (!trusted()) throw IllegalStateException("Страница изменилась.")
        if (
          !PresencePush.allowed(applicationContext)
        ) throw IllegalStateException(
          "Разрешите уведомления для приложения в настройках Android.",
        )
        // Gets the predicate rather than a snapshot, so the page can be re-checked during the
        // sync.
        appDeviceSession.sync(::trusted)
        if (
          trusted() && PresencePush.enable(
            applicationContext,
            args.optString("expectedUserId"),
          )
        ) {
          JSONObject().put("ready", true)
        } else {
          throw IllegalStateException(
            "Не удалось подключить уведомления. Попробуйте ещё раз.",
          )
        }
      }
      "presence-peek" -> {
        if (
          active.get() !== this || documentGeneration != document ||
          !CallPolicy.trusted(web.url)
        ) throw IllegalStateException("Страница изменилась.")
        JSONObject().apply {
          pendingPresenceNotice?.let { put("noticeId", it) }
        }
      }
      "presence-open", "presence-pending" -> {
        if (
          active.get() !== this || documentGeneration != document ||
          !CallPolicy.trusted(web.url)
        ) throw IllegalStateException("Страница изменилась.")
        // presence-open takes a validated id from the page; presence-pending uses the stored
        // notice. With neither, the reply is an empty object.
        val noticeId = if (name == "presence-open") {
          args.optString("noticeId").takeIf(PresencePush::validNotice)
        } else {
          pendingPresenceNotice
        } ?: return JSONObject()
        val connection = this@MainActivity
        appDeviceSession.sync {
          active.get() === connection &&
            connection.documentGeneration == document &&
            CallPolicy.trusted(connection.web.url)
        }
        val notice = PresencePush.open(
          applicationContext,
          noticeId,
          args.optString("expectedUserId"),
        )
        // PresencePush.open and the sync can suspend, so ownership is checked again before shared
        // state is touched.
        if (
          active.get() !== this || documentGeneration != document ||
          !CallPolicy.trusted(web.url)
        ) throw IllegalStateException("Страница изменилась.")
        // Cleared only when it names this notice, so a newer pending notice survives.
        if (pendingPresenceNotice == noticeId) pendingPresenceNotice = null
        if (intent?.getStringExtra("jalrivex.presence.notice") == noticeId) {
          intent?.removeExtra("jalrivex.presence.notice")
        }
        if (notice != null) JSONObject().put("notice", notice)
        else JSONObject().put("expired", true)
      }
      "auth-sync" -> {
        if (
          !CallPolicy.trusted(web.url) || active.get() !== this ||
          documentGeneration != document
        ) throw IllegalStateException("Откройте приложение, чтобы проверить вход.")
        // Captured so the predicate fails if retainedWeb is swapped for another WebView during the
        // sync.
        val auth = web
        val connection = this@MainActivity
        appDeviceSession.sync {
          active.get() === connection && retainedWeb === auth &&
            documentGeneration == document &&
            CallPolicy.trusted(auth.url)
        }
        // The presence sync runs in the background and is only started if this page is still
        // current; the reply does not wait for it.
        if (active.get() === this && documentGeneration == document) {
          scope.launch { PresencePush.sync(applicationContext) }
        }
        JSONObject()
      }
      "auth-maintain" -> {
        if (
          !CallPolicy.trusted(web.url) || active.get() !== this ||
          documentGeneration != document
        ) throw IllegalStateException("Откройте приложение, чтобы проверить вход.")
        val auth = web
        val connection = this@MainActivity
        val userId = appDeviceSession.maintain {
          active.get() === connection && retainedWeb === auth &&
            documentGeneration == document &&
            CallPolicy.trusted(auth.url) &&
            !isFinishing && !isDestroyed
        }
        if (active.get() === this && documentGeneration == document) {
          scope.launch { PresencePush.sync(applicationContext) }
        }
        // Signed-out state is sent as an explicit JSON null, not a missing key.
        JSONObject().put("userId", userId ?: JSONObject.NULL)
      }
      "google-sign-in" -> {
        // Unlike the other auth commands, this checks only visibility and the page URL, not the
        // active activity or document generation.
        if (!visible || !CallPolicy.trusted(web.url)) {
          throw IllegalStateException("Откройте KAIROS, чтобы войти через Google.")
        }
        googleSignIn.signIn(
          clientId = args.getString("clientId"),
          nonce = args.getString("nonce"),
          flow = args.getString("flow"),
        )
      }
      "google-cancel" -> {
        googleSignIn.cancel(args.optString("flow"))
        JSONObject()
      }
      "google-clear" -> {
        googleSignIn.clear()
        JSONObject()
      }
      "lobby-text-scale" -> {
        if (
          !CallPolicy.trusted(web.url) || active.get() !== this ||
          documentGeneration != document ||
          args.opt("lobby") !is Boolean
        ) throw IllegalStateException("Страница изменилась.")
        val source = resources.configuration.fontScale
        web.settings.textZoom =
          LobbyTextScale.zoom(args.getBoolean("lobby"), source)
        JSONObject().put("smallTextScale", LobbyTextScale.smallText(source))
      }
      "capture-permissions" -> capturePermissionState()
      "voice-record-prepare" -> prepareWebRecorder(args, document)
      "voice-record-end" -> {
        // A non-null result means the id matched a live recording; only then is the recorder
        // request released.
        if (recorderAccess.cancel(args.optString("recordingId")) != null) {
          webRecorderRequest = null
          recorderSilence.stop()
        }
        JSONObject()
      }
      "status" -> CallService.getInstance()?.status()
        ?: JSONObject().put("state", "disconnected")
      "events" -> {
        service().attachEvents(args.getString("url"), args.getString("stream"))
        JSONObject()
      }
      "voice", "personal-blocks" -> {
        if (
          !CallPolicy.trusted(web.url) || active.get() !== this ||
          retainedWeb !== web || documentGeneration != document ||
          isFinishing || isDestroyed
        ) throw IllegalStateException("Соединение изменилось.")
        val call = CallService.getInstance()
          ?: throw IllegalStateException("Сначала войдите в комнату.")
        call.setBlockedUsers(
          args.getJSONArray("blockedUserIds"),
          PersonalMediaBlocks.revision(args.opt("personalBlocksRevision")),
          args.optString("connection"),
        )
        // personal-blocks stops after updating blocks; voice also applies music mode and connects.
        if (name == "personal-blocks") return JSONObject()
        call.setMusic(args.optBoolean("musicMode"))
        // The call or page may have changed while music mode was applied.
        if (
          CallService.getInstance() !== call || active.get() !== this ||
          retainedWeb !== web || documentGeneration != document ||
          !CallPolicy.trusted(web.url) || isFinishing || isDestroyed
        ) throw IllegalStateException("Соединение изменилось.")
        // setMusic may take time, so the connection is verified again right before connecting
        // voice.
        call.requireConnection(args.optString("connection"))
        call.connectVoice()
      }
      "views" -> {
        syncVideos(
          args.optJSONArray("views") ?: JSONArray(),
        )
        JSONObject()
      }
      "mic", "camera" -> {
        val enabled = args.getBoolean("enabled")
        val camera = name == "camera"
        // Enabling starts the service through service(); disabling with no running service does
        // nothing.
        val call = if (enabled) service() else CallService.getInstance() ?: return JSONObject()
        val connection = args.optString("connection")
        // The microphone intent lets a later toggle supersede this one; the camera has none.
        val micIntent = if (camera) null else call.beginMicrophoneIntent(enabled, connection)
        val startedAt = SystemClock.elapsedRealtime()
        try {
          try {
            if (enabled) {
              authorizeCapture(
                camera,
                !camera && capturePermissions.isGranted(Manifest.permission.RECORD_AUDIO),
                {
                  // Run during authorization so a superseded intent or changed connection aborts
                  // it before capture is allowed.
                  micIntent?.let(call::requireMicrophoneIntent)
                  call.requireConnection(connection)
                },
              ) { requireGranted ->
                permission(
                  camera,
                  args.optBoolean("userInitiated"),
                  call,
                  micIntent,
                  requireGranted,
                )
              }
              // Checked again because authorization can suspend while the permission prompt is
              // open.
              micIntent?.let(call::requireMicrophoneIntent)
              call.allowCapture(camera)
            }
            val result = if (camera) {
              call.setCamera(enabled, args.optString("background") == "blur", connection)
            } else {
              call.setMic(enabled, micIntent)
            }
            if (
              args.optBoolean("feedbackRequested") && visible && hasWindowFocus() &&
              !isInPictureInPictureMode && documentGeneration == document &&
              CallService.getInstance() === call &&
              call.captureMatches(camera, enabled, connection)
            ) {
              uiFeedback.play(if (enabled) "on" else "off")
            }
            result
          } catch (error: Exception) {
            // A failed toggle withdraws its intent so it cannot block later microphone changes.
            micIntent?.let(call::cancelMicrophoneIntent)
            throw error
          }
        } finally {
          // Microphone timings are recorded on success and on failure.
          if (!camera) {
            MicrophoneTimings.record(
              if (enabled) "bridge_on_total" else "bridge_off_total",
              SystemClock.elapsedRealtime() - startedAt,
            )
          }
        }
      }
      "close" -> closeBridgeResult(name, args.optString("connection"))!!
      "events-close" -> closeBridgeResult(name, "")!!
      "music-mode" -> service().setMusic(args.getBoolean("enabled"))
      "camera-background" -> {
        val mode = args.getString("mode")
        // Only "off" and "blur" are accepted; any other mode is rejected before the service is
        // touched.
        if (mode !in setOf("off", "blur")) {
          throw IllegalStateException("Неизвестный эффект камеры.")
        }
        service().setCameraBackground(
          mode == "blur",
          args.optString("connection"),
        )
      }
      "switch-camera" -> {
        CallService.getInstance()?.switchCamera()
        JSONObject()
      }
      "restore" -> {
        CallService.getInstance()?.restoreMedia()
        JSONObject()
      }
      "listen" -> JSONObject()
      else -> throw IllegalStateException(
        "Неизвестное действие приложения.",
      )
    }
  }

  /**
   * Shared by every activity instance. active is weak so a finished activity can still be
   * collected.
   */
  companion object {
    internal var retainedWeb: WebView? = null
    private var visible = false
    internal var active = WeakReference<MainActivity>(null)
    private val standaloneChatVolume = ChatMediaVolume()
  }
}
