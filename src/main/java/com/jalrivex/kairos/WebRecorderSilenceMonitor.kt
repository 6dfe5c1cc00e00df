/*
 * Watches the device's audio recording configurations and calls interrupted when any recording
 * client is silenced by the system. start registers a callback on the main looper and also checks
 * the configurations already active, and stop unregisters it. The watching flag makes repeated
 * start or stop calls no-ops and keeps the callback quiet once stopped.
 */
package com.jalrivex.kairos

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper

class WebRecorderSilenceMonitor(
    context: Context,
    private val interrupted: () -> Unit,
) {
    private val audio = context.applicationContext.getSystemService(AudioManager::class.java)
    private var watching = false
    private val callback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            // This can fire on every configuration change while a client stays silenced, so
            // interrupted may run more than once; isClientSilenced is only read on API 29 (Q) and
            // above.
            if (watching && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && configs.any(AudioRecordingConfiguration::isClientSilenced)) {
                interrupted()
            }
        }
    }

    fun start() {
        if (watching) return
        watching = true
        runCatching {
            audio.registerAudioRecordingCallback(callback, Handler(Looper.getMainLooper()))
            // The callback reports only later changes, so a recording that is already silenced is
            // caught here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && audio.activeRecordingConfigurations.any(AudioRecordingConfiguration::isClientSilenced)) {
                interrupted()
            }
        }
    }

    fun stop() {
        if (!watching) return
        watching = false
        runCatching { audio.unregisterAudioRecordingCallback(callback) }
    }
}
