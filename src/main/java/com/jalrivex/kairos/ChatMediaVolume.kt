/*
 * Raises the music stream once to a floor that depends on the output device. The built-in speaker
 * gets full volume and headphone-class outputs get 80%; other outputs and live phone calls are
 * left alone. The applied flag limits this to one adjustment until reset(). outputType() picks the
 * device when the caller passes none.
 */
package com.jalrivex.kairos

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

class ChatMediaVolume {
    private var applied = false

    fun reset() {
        applied = false
    }

    fun apply(audio: AudioManager, deviceType: Int = outputType(audio)) {
        if (applied || audio.mode == AudioManager.MODE_IN_CALL) return
        val percent = when (deviceType) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 100
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 80
            else -> return
        }
        // Set before the system calls, so that a failure there is not retried until reset().
        applied = true
        runCatching {
            if (!audio.isVolumeFixed) {
                val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                if (maximum > 0) {
                    // Integer math rounds down, with a minimum of 1. Example: max 15 at 80% gives
                    // 12; max 1 at 80% gives 0, which is lifted to 1.
                    val target = (maximum * percent / 100).coerceAtLeast(1)
                    // The volume is only ever raised; a louder current level is kept.
                    if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) < target) {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                    }
                }
            }
        }
    }

    // Hearing aids are left alone; headphone-class outputs win over the
    // built-in speaker; any other output yields no adjustment.
    private fun outputType(audio: AudioManager): Int {
        val types = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        if (AudioDeviceInfo.TYPE_HEARING_AID in types) return AudioDeviceInfo.TYPE_UNKNOWN
        types.firstOrNull { it in setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET,
        ) }?.let { return it }
        // Reached only when no headphone-class output exists. The speaker is chosen only if every
        // output is built-in speaker, earpiece or telephony.
        if (types.all { it in setOf(
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_TELEPHONY,
        ) }) {
            // In communication mode, only the speaker counts when it is the active route.
            if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) {
                // On S and later the chosen communication device decides; before S, the
                // speakerphone flag does. Both non-speaker results lead apply() to make no change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (audio.communicationDevice?.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                        return AudioDeviceInfo.TYPE_UNKNOWN
                } else if (!audio.isSpeakerphoneOn) {
                    return AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
            }
            if (AudioDeviceInfo.TYPE_BUILTIN_SPEAKER in types)
                return AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        }
        return AudioDeviceInfo.TYPE_UNKNOWN
    }
}
