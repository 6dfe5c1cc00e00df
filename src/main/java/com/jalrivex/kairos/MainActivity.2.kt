package com.jalrivex.kairos

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.lang.ref.WeakReference

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  companion object {
    val fileChooser = WebFileChooser()
    val mediaDownload = WebMediaDownload()
    private val standaloneChatVolume = ChatMediaVolume()
    private var visible = false
    var active: WeakReference<MainActivity> = WeakReference(null)
    var retainedWeb: WebView? = null
  }

  lateinit var web: WebView
  var webRecorderRequest: PermissionRequest? = null
  var documentGeneration = 0L
  private var pendingPresenceNotice: String? = null
  private val scope = MainScope()
  private val chatAudioPlayback = ChatAudioPlayback(scope)

  private fun createWeb() =
    WebView(RetainedWebViewContext(this)).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.supportZoom = false
      settings.builtInZoomControls = false
      settings.displayZoomControls = false
      settings.useWideViewPort = true
      settings.loadWithOverviewMode = true
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      // Страница загружается только по HTTPS; смешанное содержимое не принимаем.
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      settings.mediaPlaybackRequiresUserGesture = true
      CookieManager.getInstance().setAcceptCookie(true)
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
      // Native bridge accepts messages only from the main frame of the KAIROS origin.
      if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        WebViewCompat.addWebMessageListener(this, "KairosBridge", setOf("https://jalrivex.com")) { _, message, source, primary, sender ->
          if (!primary || source.toString() != "https://jalrivex.com") return@addWebMessageListener
          val reply = message.data ?: return@addWebMessageListener
          // Payloads over 131,072 characters are dropped without any reply to the page.
          if (reply.length > 131_072) return@addWebMessageListener
          val envelope = runCatching { JSONObject(reply) }.getOrNull() ?: return@addWebMessageListener
          val id = envelope.optString("id")
          // Only ids of 1 to 12 ASCII digits are answered; anything else, including a missing id,
          // gets no reply.
          if (!id.matches(Regex("[0-9]{1,12}"))) return@addWebMessageListener
          val command = envelope.optString("command")
          val response = JSONObject().put("reply", id)
          // Commands that closeBridgeResult recognises are answered here and never reach the auth
          // or activity paths.
          closeBridgeResult(command, envelope.optJSONObject("args")?.optString("connection").orEmpty())?.let {
            sender.postMessage(response.put("result", it).toString())
            return@addWebMessageListener
          }
          val isAppAuth = command in setOf(
            "auth-login-start", "auth-login-complete", "auth-logout-prepare", "auth-logout-cancel", "auth-clear"
          )
          if (isAppAuth) {
            if (command in setOf("auth-login-start", "auth-logout-prepare", "auth-clear")) {
              // Push presence is suspended before the auth state changes, so nothing is delivered
              // for an account that is being switched or cleared.
              PresencePush.suspendAccount(context.applicationContext)
            }
            try {
              response.put("result", appAuthBridgeResult(command, envelope.optJSONObject("args") ?: JSONObject()) {
                AppDeviceSession.forApp(context.applicationContext)
              })
            } catch (_: Exception) {
              response.put("error", "Не удалось сохранить состояние входа.")
            }
            // This runs even when the auth call threw, so notifications and any pending notice are
            // cleared on failure too.
            if (command in setOf("auth-login-start", "auth-logout-prepare", "auth-clear")) {
              PresencePush.clearNotifications(context.applicationContext)
              active.get()?.pendingPresenceNotice = null
            }
            sender.postMessage(response.toString())
            return@addWebMessageListener
          }
          // Without a live activity, non-auth commands are dropped and the page gets no reply.
          val activity = active.get() ?: return@addWebMessageListener
          // Остальные команды выполняются в корутине активности, а не в колбэке WebView.
          val webGeneration = activity.documentGeneration
          activity.scope.launch {
            activity.handleBridgeCommand(id, command, envelope, webGeneration, sender)
          }
        }
      }
      // Скрипты приложения выполняются до кода страницы.
      val startScript =
        NativeAppInfo.inject(this@MainActivity, assets.open("bootstrap.js").reader().use { it.readText() }) +
          "\n" +
          assets.open("app-viewport.js").reader().use { it.readText() }
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        WebViewCompat.addDocumentStartJavaScript(this, startScript, setOf("https://jalrivex.com"))
      }
      webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
          fileChooser.cancel(view)
          mediaDownload.cancel()
          standaloneChatVolume.reset()
          active.get()?.let { host ->
            host.documentGeneration += 1
            host.chatAudioPlayback.reset(host.documentGeneration)
            host.updateVolumeKeys()
            host.googleSignIn.cancel()
            // Navigation cancels recording with interrupted = false, so the page is not told about
            // it.
            host.cancelWebRecorder(interrupted = false)
          }
        }

        override fun onPageFinished(view: WebView, url: String?) {
          active.get()?.let { host ->
            if (host::web.isInitialized && host.web === view) host.restorePageViewport()
          }
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
          val url = request.url.toString()
          // Trusted URLs stay in the WebView. Other main-frame https, mailto and tel links go to
          // the system. Everything else, including untrusted subframe navigations, is blocked by
          // returning true.
          if (CallPolicy.trusted(url)) return false
          if (request.isForMainFrame && request.url.scheme in setOf("https", "mailto", "tel")) {
            // Внешние HTTPS/mail/tel-адреса открывает система.
            runCatching {
              active.get()?.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            }
          }
          return true
        }

        override fun shouldInterceptRequest(
          view: WebView,
          request: WebResourceRequest
        ): WebResourceResponse? {
          val url = request.url.toString()
          // Untrusted requests go to the network unchanged.
          if (!CallPolicy.trusted(url)) return null
          if (request.method == "GET") {
            LocalUiPreview.assetFor(
              url,
              request.method,
              true
            )?.let { preview ->
              return WebResourceResponse(
                preview.mime,
                "UTF-8",
                200,
                "OK",
                mapOf("Cache-Control" to "no-store"),
                assets.open(preview.asset)
              )
            }
          }
          if (request.method != "GET") return null
          if (request.url.path == "/kairos-native-google-logo.png") {
            return WebResourceResponse(
              "image/png",
              null,
              200,
              "OK",
              mapOf("Cache-Control" to "no-store"),
              assets.open("google-g.png")
            )
          }
          // Страничные скрипты заменяются их нативными вариантами из пакета.
          val asset = when (request.url.path?.substringAfterLast('/')) {
            "audio.js" -> "native-audio.js"
            "google-signin.js" -> "native-google-signin.js"
            "room-recovery.js" -> "native-recovery.js"
            else -> return null
          }
          return WebResourceResponse(
            "application/javascript",
            "UTF-8",
            200,
            "OK",
            mapOf("Cache-Control" to "no-store"),
            assets.open(asset)
          )
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
          // SSL errors always abort the load, with no override.
          handler.cancel()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          fileChooser.cancel(view)
          (view.parent as? ViewGroup)?.removeView(view)
          view.destroy()
          retainedWeb = null
          active.get()?.recreate()
          return true
        }
      }
      webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
          view: WebView,
          callback: ValueCallback<Array<Uri>>,
          params: FileChooserParams
        ): Boolean {
          val host = active.get()
          if (host == null || !fileChooser.begin(view, callback, params) { intent, code ->
              host.startActivityForResult(intent, code)
            }) {
            // The callback gets null whenever no chooser is started, so the page is not left
            // waiting. Returning true means the callback has been handled.
            callback.onReceiveValue(null)
          }
          return true
        }
      }
      setDownloadListener { url, _, _, mime, _ ->
        val view = this@apply
        val host = active.get() ?: return@setDownloadListener
        // Downloads are accepted only from the current, retained and visible WebView of a live
        // activity.
        if (!host::web.isInitialized || host.web !== view || retainedWeb !== view || !visible || host.isFinishing || host.isDestroyed) return@setDownloadListener
        // Trusted non-API URLs open in an external app. Other downloads are fetched with this
        // origin's cookies.
        if (CallPolicy.trusted(url) && url.toUri().path?.contains("/api/") != true) {
          runCatching { host.startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) }
            .onFailure { host.downloadNotice(false) }
          return@setDownloadListener
        }
        if (!mediaDownload.begin(url, view.url.orEmpty(), CookieManager.getInstance().getCookie("https://jalrivex.com").orEmpty(), mime.orEmpty(), view, host::startActivityForResult)) {
          host.downloadNotice(false)
        }
      }
    }

  fun downloadNotice(success: Boolean) {
    // Any locale other than Russian gets the English text.
    val russian = resources.configuration.locales[0]?.language == "ru"
    val text =
      if (success) {
        if (!russian) "File saved." else "Файл сохранён."
      } else {
        if (!russian) "Could not save the file. Return to the message and try again."
        else "Не удалось сохранить файл. Вернитесь к сообщению и попробуйте снова."
      }
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
  }

  private fun saveAttachment(request: WebMediaDownload.Pending, destination: Uri) {
    scope.launch {
      downloadNotice(mediaDownload.save(applicationContext, request, destination))
    }
  }

  private suspend fun service(): CallService =
    awaitCallService {
      // Starting the service fails with this message unless the activity is visible and still
      // alive.
      check(visible && !isFinishing && !isDestroyed) { "Откройте KAIROS, чтобы начать разговор." }
      ContextCompat.startForegroundService(this, Intent(this, CallService::class.java))
    }

  private fun capturePermissionState(): JSONObject {
    val blocked = capturePermissions.blocked()
    return JSONObject()
      .put("blocked", JSONObject().put("microphone", blocked.microphone).put("camera", blocked.camera))
  }

  private fun emitCapturePermissions() {
    emit(capturePermissionState().put("kind", "capture-permissions"))
  }

  fun cancelWebRecorder(interrupted: Boolean) {
    val recordingId = recorderAccess.cancel()
    webRecorderRequest = null
    recorderSilence.stop()
    // The page is only notified when the cancel was an interruption and a recording was actually
    // active.
    if (interrupted && recordingId != null) {
      emit(JSONObject().put("kind", "voice-recording-interrupted").put("recordingId", recordingId))
    }
  }
}
