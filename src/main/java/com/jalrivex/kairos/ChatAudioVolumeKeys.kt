/*
 * Lets the volume keys adjust the music stream while chat audio plays, remembering which keys were
 * taken so that their repeats and release are consumed too.
 */
package com.jalrivex.kairos

import android.media.AudioManager
import android.view.KeyEvent

class ChatAudioVolumeKeys {
    private val held = mutableSetOf<Int>()

    fun clear() {
        held.clear()
    }

    fun dispatch(event: KeyEvent, playing: Boolean, foreground: Boolean, audio: AudioManager): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            else -> return false
        }
        // A release is consumed only if its press was.
        if (event.action == KeyEvent.ACTION_UP) return held.remove(event.keyCode)
        if (event.action != KeyEvent.ACTION_DOWN) return false
        // A fresh press drops stale state, so only repeats of a key taken earlier see it as held.
        if (event.repeatCount == 0) held.remove(event.keyCode)
        // A foreground/live-call state change has priority over an old held key.
        if (!foreground || audio.mode == AudioManager.MODE_IN_CALL) {
            clear()
            return false
        }
        // With playback stopped, repeats of a key taken while playing are still swallowed, but
        // fresh presses go to the system.
        if (!playing) return event.keyCode in held
        // Repeats of a key whose first press was not taken stay with the system.
        if (event.repeatCount > 0 && event.keyCode !in held) return false
        held.add(event.keyCode)
        if (!event.isCanceled && !audio.isVolumeFixed) runCatching {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
        }
        return true
    }
}
