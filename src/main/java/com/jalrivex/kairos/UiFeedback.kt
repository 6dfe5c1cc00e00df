/*
 * Plays short tones for the "on", "off" and "tap" events, skipping them when the stream is muted,
 * at zero volume or in the wrong audio or ringer mode. One `ToneGenerator` per stream is created
 * lazily through `createTone` and cached. `close` releases and forgets the generators, and a later
 * `play` creates them again.
 */
package com.jalrivex.kairos

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock

class UiFeedback(context: Context, private val createTone: (Int, Int) -> ToneGenerator = ::ToneGenerator) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val tones = mutableMapOf<Int, ToneGenerator>()
    private var lastTap = Long.MIN_VALUE

    fun play(kind: String) {
        if (kind !in setOf("on", "off", "tap")) return
        val stream = if (kind == "tap") AudioManager.STREAM_SYSTEM else AudioManager.STREAM_VOICE_CALL
        // "on" and "off" sound only during `MODE_IN_COMMUNICATION`. Taps sound only with a normal
        // ringer.
        val audible = if (stream == AudioManager.STREAM_VOICE_CALL) audio.mode == AudioManager.MODE_IN_COMMUNICATION
            else audio.ringerMode == AudioManager.RINGER_MODE_NORMAL
        if (!audible || audio.getStreamVolume(stream).let { it == 0 || audio.isStreamMute(stream) }) return
        // A tap within 100 ms of the last played tap is dropped, e.g. taps at 1000 and 1050 give
        // one tone. Skipped taps don't move `lastTap`.
        val now = SystemClock.elapsedRealtime()
        // Throttle rapid taps
        if (kind == "tap" && lastTap != Long.MIN_VALUE && now - lastTap < 100) return
        // Each event maps to a tone and its duration in ms.
        val event = when (kind) { "on" -> ToneGenerator.TONE_PROP_ACK to 85; "off" -> ToneGenerator.TONE_PROP_BEEP2 to 275; "tap" -> ToneGenerator.TONE_PROP_BEEP to 35; else -> return }
        if (kind == "tap") lastTap = now
        // `runCatching` swallows creation and playback failures. A failed `createTone` caches
        // nothing, so the next call retries.
        runCatching { tones.getOrPut(stream) {
            createTone(stream, if (stream == AudioManager.STREAM_VOICE_CALL) 35 else 18)
        }.startTone(event.first, event.second) }
    }

    fun close() { tones.values.forEach { runCatching { it.release() } }; tones.clear() }
}
