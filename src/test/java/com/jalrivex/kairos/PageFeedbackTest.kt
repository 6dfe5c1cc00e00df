/*
 * Drives the running shell through named page calls and checks what the page gets back or what
 * changes on the device. It covers Google sign-in credentials tied to a nonce, chat audio taking
 * over the volume keys, lobby text scaling, capture permission state, the tap tone, and the
 * one-time microphone grant for voice notes. AppTest supplies the started activity, the page that
 * issues calls and records dispatched events, and the shell whose pause is simulated. Each reply
 * carries either a result object or an error key.
 */
package com.jalrivex.kairos

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Base64
import android.view.KeyEvent
import com.jalrivex.kairos.host.GoogleAccountProvider
import com.jalrivex.kairos.host.ShadowWebViewFeature
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToneGenerator

class PageFeedbackTest : AppTest() {
    @Test
    fun googleSignInAnswersTheDeviceAccountTokenForTheNonce() {
        start(signedIn = null)
        val nonce = "ab".repeat(32)
        val flow = "cd".repeat(16)
        // The nonce is 64 hex characters and the flow is 32.
        val reply = page.call("google-sign-in", JSONObject().put("clientId", "1234-web.apps.googleusercontent.com")
            .put("nonce", nonce).put("flow", flow)).getJSONObject("result")
        // The flow is echoed back so the page can match the reply to its request.
        assertEquals(flow, reply.getString("flow"))
        // The credential is a three-part JWT. Its middle part is URL-safe Base64 JSON that carries
        // the nonce and the device account's email.
        val parts = reply.getString("credential").split('.')
        assertEquals(3, parts.size)
        val payload = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE)))
        assertEquals(nonce, payload.getString("nonce"))
        assertEquals(GoogleAccountProvider.EMAIL, payload.getString("email"))
        // A client id of a different shape is refused with an error.
        assertTrue(page.call("google-sign-in", JSONObject().put("clientId", "x").put("nonce", nonce).put("flow", flow)).has("error"))
        // google-clear answers with an empty result.
        assertEquals(JSONObject().toString(), page.call("google-clear").getJSONObject("result").toString())
    }

    @Test
    fun chatAudioTakesTheVolumeKeysAndTheLobbyKeepsItsTextSize() {
        start()
        val audio = activity.getSystemService(AudioManager::class.java)
        // Music volume starts at 1, with the built-in speaker as the only output device.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        shadowOf(audio).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        // While chat audio plays, the activity's volume keys drive the music stream, and its
        // volume is raised above 1.
        page.call("chat-audio-volume", JSONObject().put("playbackId", "7").put("playing", true))
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        val raised = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        assertTrue(raised > 1)
        // Volume down is consumed by the activity and lowers music by exactly one step.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals(raised - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
        // A string "true" is not a playing flag.
        assertTrue(page.call("chat-audio-volume", JSONObject().put("playbackId", "8").put("playing", "true")).has("error"))
        page.call("chat-audio-volume", JSONObject().put("playbackId", "7").put("playing", false))
        // Once playback 7 stops, volume up is no longer consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))

        activity.resources.configuration.fontScale = 2.5f
        // In the lobby the zoom stays at 100 despite the 2.5 font scale, and small text gets 2.0.
        val lobby = page.call("lobby-text-scale", JSONObject().put("lobby", true)).getJSONObject("result")
        assertEquals(100, activity.web.settings.textZoom)
        assertEquals(2.0, lobby.getDouble("smallTextScale"), 0.0)
        page.call("lobby-text-scale", JSONObject().put("lobby", false))
        // Outside the lobby the zoom follows the font scale: 2.5 becomes 250.
        assertEquals(250, activity.web.settings.textZoom)
        // Nothing has been denied yet, so neither capture kind is blocked.
        assertEquals(JSONObject().put("microphone", false).put("camera", false).toString(),
            page.call("capture-permissions").getJSONObject("result").getJSONObject("blocked").toString())
        // The tap tone plays on the system stream when it is audible.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0)
        page.call("ui-feedback")
        // Exactly one beep is played.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())
    }

    @Test
    fun voiceNoteIsGrantedOnceAndCancelledOnPause() {
        // The OS-level microphone permission is already granted, so only the page grant is tested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        val recording = "0f".repeat(16)
        // A user-initiated prepare answers with an empty result.
        assertEquals(JSONObject().toString(), page.call("voice-record-prepare",
            JSONObject().put("recordingId", recording).put("userInitiated", true)).getJSONObject("result").toString())
        // Permission requests go through the WebView's chrome client, as the page's recorder would
        // send them.
        val chrome = shadowOf(activity.web).webChromeClient!!
        val first = MicrophoneRequest()
        chrome.onPermissionRequest(first)
        assertEquals(true, first.granted)
        val second = MicrophoneRequest()
        chrome.onPermissionRequest(second)
        // The grant is used up by the first request, so a second one is denied.
        assertEquals(false, second.granted)
        // A second prepare is refused while this recording holds the microphone.
        assertTrue(page.call("voice-record-prepare", JSONObject().put("recordingId", "1e".repeat(16))
            .put("userInitiated", true)).has("error"))
        // Pausing cancels the recording, and the page is told which recording was interrupted.
        shell.pause()
        com.jalrivex.kairos.host.HostPage.until {
            page.dispatched().firstOrNull { it.optString("kind") == "voice-recording-interrupted" }
        }.also { assertEquals(recording, it.getString("recordingId")) }
        // A newer activity that has not assigned its web view denies the retained view's request.
        ShadowWebViewFeature.current = false
        try {
            // The newer activity is built while the WebView feature is reported missing.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val third = MicrophoneRequest()
            chrome.onPermissionRequest(third)
            assertEquals(false, third.granted)
        } finally {
            // Restored in finally so that later tests see the feature again.
            ShadowWebViewFeature.current = true
        }
    }

    /**
     * A stand-alone request from the service origin for audio capture. It records whether grant or
     * deny was called, with null meaning neither.
     */
    private class MicrophoneRequest : android.webkit.PermissionRequest() {
        var granted: Boolean? = null
        override fun getOrigin(): android.net.Uri = android.net.Uri.parse(CallPolicy.ORIGIN + "/")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>?) { granted = true }
        override fun deny() { granted = false }
    }
}
