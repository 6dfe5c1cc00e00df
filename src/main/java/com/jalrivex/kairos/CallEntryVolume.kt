/*
 * Raises the voice-call volume once per reset, only in communication mode and for a known output:
 * full maximum for the built-in speaker, 80 percent for headsets.
 */
package com.jalrivex.kairos

import android.media.AudioDeviceInfo
import android.media.AudioManager

class CallEntryVolume {
    private var applied = false

    fun reset() { applied = false }

    fun apply(audio: AudioManager, deviceType: Int) {
        if (applied || audio.mode != AudioManager.MODE_IN_COMMUNICATION) return
        val percent = when (deviceType) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 100
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> 80
            else -> return
        }
        // Marked before the volume work, so a fixed volume or a failure still counts as done;
        // unknown outputs return earlier and may retry.
        applied = true
        runCatching {
            if (audio.isVolumeFixed) return
            val stream = AudioManager.STREAM_VOICE_CALL
            val maximum = audio.getStreamMaxVolume(stream)
            if (maximum <= 0) return
            // Never lowers the volume; a maximum of 15 at 80 percent gives 12.
            val target = (maximum * percent / 100).coerceAtLeast(1)
            if (audio.getStreamVolume(stream) < target) {
                audio.setStreamVolume(stream, target, 0)
            }
        }
    }
}
