/*
 * Keeps a call's audio route and entry volume in place on the main looper. Device events from the
 * audio switch, the platform device callback and, on API 31+, communication-device changes all go
 * to scheduleCheck, which merges them into one check 100 ms later. The check re-applies a speaker
 * or wired route and hands the current output type to CallEntryVolume. Regaining focus calls
 * restore, losing it suppresses checks, and close unregisters everything and drops queued work.
 */
package com.jalrivex.kairos

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.audio.AudioSwitchHandler

import java.util.concurrent.Executor

class CallAudioRoute(
    context: Context,
    private val switch: AudioSwitchHandler,
    private val entryVolume: CallEntryVolume,
    private val active: () -> Boolean,
) : AutoCloseable {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var focusLost = false
    private var checkQueued = false
    private var communicationListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    /**
     * Skipped after close, while inactive or without focus; failures in the route or volume step
     * are swallowed so one does not block the other.
     */
    private val check = Runnable {
        checkQueued = false
        if (closed || !active() || focusLost) return@Runnable
        val selected = switch.selectedAudioDevice
        if (selected is AudioDevice.Speakerphone || selected is AudioDevice.WiredHeadset) {
            runCatching { SpeakerRouteRepair.restore(audio, selected is AudioDevice.Speakerphone) }
        }
        runCatching { entryVolume.apply(audio, currentOutput(selected)) }
    }

    private val deviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ -> handler.post { scheduleCheck() } }
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        handler.post { focusLost = change < 0; if (!focusLost) { restore() } }
    }
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) = scheduleCheck()
        override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) = scheduleCheck()
    }

    init {
        switch.registerAudioDeviceChangeListener(deviceListener)
        switch.registerOnAudioFocusChangeListener(focusListener)
        audio.registerAudioDeviceCallback(devices, handler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val listener = AudioManager.OnCommunicationDeviceChangedListener { scheduleCheck() }
            audio.addOnCommunicationDeviceChangedListener(Executor { handler.post(it) }, listener)
            communicationListener = listener
        }
    }

    private fun currentOutput(selected: AudioDevice?): Int = when {
        // On API 31+ the active communication device decides; TYPE_UNKNOWN means no known output,
        // which CallEntryVolume ignores.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> audio.communicationDevice?.type ?: AudioDeviceInfo.TYPE_UNKNOWN
        // Before API 31 the legacy flags are checked in order, so an active SCO link wins over any
        // selected device.
        audio.isBluetoothScoOn -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        selected is AudioDevice.WiredHeadset && !audio.isSpeakerphoneOn ->
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type in setOf(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET) }
                ?.type ?: AudioDeviceInfo.TYPE_UNKNOWN
        selected is AudioDevice.Speakerphone && audio.isSpeakerphoneOn -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        else -> AudioDeviceInfo.TYPE_UNKNOWN
    }

    private fun scheduleCheck() {
        // checkQueued turns a burst of events into one delayed check; check clears it when it
        // runs.
        if (!closed && !checkQueued) {
            checkQueued = true
            handler.postDelayed(check, 100L)
        }
    }

    fun restore() {
        if (closed) return
        // Drops pending checks and runs one now plus retries at 750 ms and 2 s; checkQueued stays
        // set until the first runs, so events in that gap add nothing.
        handler.removeCallbacks(check)
        checkQueued = true
        handler.post(check)
        handler.postDelayed(check, 750L)
        handler.postDelayed(check, 2_000L)
    }

    override fun close() {
        // closed is set first so a check or listener callback that still arrives returns at once;
        // removing all callbacks also drops posts made by the listeners.
        closed = true
        handler.removeCallbacksAndMessages(null)
        switch.unregisterAudioDeviceChangeListener(deviceListener)
        switch.unregisterOnAudioFocusChangeListener(focusListener)
        audio.unregisterAudioDeviceCallback(devices)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationListener?.let(audio::removeOnCommunicationDeviceChangedListener)
        }
        communicationListener = null
    }
}
