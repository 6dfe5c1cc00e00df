/*
 * Tracks frame progress per video key and hands out at most one stalled track per next call for
 * recovery. Callers feed sample, prune with retain and report visibility; next answers only after
 * 12 s of uninterrupted foreground.
 */
package com.jalrivex.kairos

/** Picks a stalled video track to recover, only while the app is in the foreground. */
internal class VideoRecoveryPolicy {
    private data class Health(
        var since: Long,
        var frame: Long = 0,
        var attempts: Int = 0,
        var tried: Long? = null,
    )

    private val tracks = linkedMapOf<String, Health>()
    private var foreground = false
    private var resumedAt = 0L

    fun foreground(visible: Boolean, now: Long) {
        // resumedAt moves only on a hidden-to-visible change, so repeated visible calls do not
        // restart the 12 s grace period.
        if (visible && !foreground) resumedAt = now
        foreground = visible
    }

    fun sample(key: String, lastFrame: Long, now: Long) {
        val track = tracks.getOrPut(key) { Health(now) }
        // A newer frame resets attempts, so a track that recovered can be retried if it stalls
        // again.
        if (lastFrame > track.frame) {
            track.frame = lastFrame
            track.attempts = 0
        }
    }

    fun retain(keys: Set<String>) {
        tracks.keys.retainAll(keys)
    }

    fun next(now: Long): String? {
        if (!foreground || now - resumedAt < 12_000) return null
        // The first match in insertion order wins: since=0, frame=5000, now=17000 gives 12000,
        // which qualifies if the track has fewer than two attempts and none in the last 30 s.
        val track = tracks.entries.firstOrNull { (_, health) ->
            now - maxOf(health.since, health.frame) >= 12_000 &&
                health.attempts < 2 &&
                (health.tried == null || now - health.tried!! >= 30_000)
        } ?: return null
        track.value.attempts++
        track.value.tried = now
        return track.key
    }

    fun clear() {
        tracks.clear()
        foreground = false
    }
}
