/*
 * Keeps a bounded in-memory log of microphone on/off timing samples for a fixed set of stage
 * names. Each sample is also echoed to logcat, and dump prints the samples still held. The deque
 * itself is the lock for both writers and the dump snapshot.
 */
package com.jalrivex.kairos

import android.os.SystemClock
import android.util.Log
import java.io.PrintWriter

object MicrophoneTimings {
  const val CAPACITY = 128
  private val stages = setOf(
    "authority",
    "permission",
    "authority_after_permission",
    "control_lock",
    "connect",
    "post_on",
    "post_off",
    "post_cleanup",
    "source_permission",
    "sdk_on",
    "sdk_off",
    "sdk_prewarm",
    "sdk_publish",
    "sdk_unmute",
    "native_on_total",
    "native_off_total",
    "bridge_on_total",
    "bridge_off_total"
  )
  private val entries = ArrayDeque<Entry>()

  fun record(stage: String, elapsedMs: Long) {
    // Unknown stage names are dropped silently, before any locking or logging happens.
    if (stage !in stages) return
    // Negative durations are stored as 0, and uptimeMs records when the sample was taken.
    val entry = Entry(stage, elapsedMs.coerceAtLeast(0), SystemClock.elapsedRealtime())
    synchronized(entries) {
      // Once 128 samples are held, the oldest is evicted, so dump shows at most the latest 128.
      if (entries.size == CAPACITY) entries.removeFirst()
      entries.addLast(entry)
    }
    Log.i("KairosMicTiming", entry.toString())
  }

  fun dump(writer: PrintWriter) {
    val snapshot = synchronized(entries) { entries.toList() }
    writer.println("Microphone timing samples: ${snapshot.size}/$CAPACITY (milliseconds)")
    snapshot.forEach(writer::println)
  }

  private data class Entry(val stage: String, val elapsedMs: Long, val uptimeMs: Long) {
    override fun toString(): String = "stage=$stage elapsedMs=$elapsedMs uptimeMs=$uptimeMs"
  }
}
