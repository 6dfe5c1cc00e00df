/*
 * Maps call state to Android audio streams: bind points an Activity's volume keys at the
 * voice-call stream during a call unless chat audio plays, and snapshot reads the voice-call
 * level, maximum and fixed flag for status messages.
 */
package com.jalrivex.kairos

import android.app.Activity
import android.media.AudioManager
import org.json.JSONObject

object CallVolume {
    fun bind(activity: Activity, inCall: Boolean, chatAudioPlaying: Boolean = false) {
        activity.volumeControlStream =
            if (inCall && !chatAudioPlaying) AudioManager.STREAM_VOICE_CALL
            else AudioManager.STREAM_MUSIC
    }

    fun snapshot(audio: AudioManager): JSONObject = JSONObject()
        .put("level", audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        .put("maximum", audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL))
        .put("fixed", audio.isVolumeFixed)
}
