/*
 * Decides whether call audio should move onto or off the built-in speaker, and returns true only
 * when it actually changed the route. Below Android 12 (S) it works through the speakerphone flag
 * and audio mode. From S on it uses the communication-device API. Any output that `external`
 * accepts blocks forcing the speaker. The object holds no state, so `restore` can be called
 * repeatedly in any order.
 */
package com.jalrivex.kairos

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

object SpeakerRouteRepair {
    // Outputs that take precedence over the built-in speaker
    private fun external(type: Int) = type in setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLE_BROADCAST
    )

    fun restore(audio: AudioManager, allowSpeaker: Boolean = true): Boolean {
        // A phone call in progress is never rerouted.
        if (audio.mode == AudioManager.MODE_IN_CALL) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (audio.isBluetoothScoOn) return false
            val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // A wired or USB output turns speakerphone off so audio goes to it. This happens even
            // when `allowSpeaker` is false, and it returns true only if speakerphone was on.
            if (outputs.any { it.type in setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE) }) {
                if (!audio.isSpeakerphoneOn) return false
                audio.isSpeakerphoneOn = false
                return true
            }
            if (!allowSpeaker) return false
            if (outputs.any { external(it.type) }) return false
            // The mode is switched before speakerphone is set, and it stays switched even when the
            // next check returns false.
            if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_IN_COMMUNICATION
            if (audio.isSpeakerphoneOn) return false
            audio.isSpeakerphoneOn = true
            return true
        }
        if (!allowSpeaker) return false
        val devices = audio.availableCommunicationDevices
        val current = audio.communicationDevice
        // A current external communication device, or any available one, wins over the speaker.
        if (current != null && external(current.type)) return false
        if (devices.any { external(it.type) }) return false
        val target = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } ?: return false
        if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // The speaker is already selected, matched by both id and type, so nothing changes.
        if (current != null && current.id == target.id && current.type == target.type) return false
        // Returns whatever `setCommunicationDevice` reports, so a refused request gives false.
        return audio.setCommunicationDevice(target)
    }
}
