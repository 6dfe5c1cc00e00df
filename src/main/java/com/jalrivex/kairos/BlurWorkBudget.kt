/*
 * Adapts blur cost across four levels, each with a maximum output side and a minimum gap between
 * accepted starts. start throttles per level and clears its counters when the token changes;
 * complete moves the level from measured times; dimensions scales a frame to the current level.
 */
package com.jalrivex.kairos

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class BlurWorkBudget {
    private val steps = intArrayOf(8192, 512, 352, 256)
    private val periods = longArrayOf(0, 0, 83_333_333, 125_000_000)
    private var level = 0
    private var changedAt = 0L
    private var slowFrames = 0
    private var fastFrames = 0
    private var lastStart: Long? = null
    private var generation = -1L

    val maxSide get() = steps[level]
    fun start(now: Long, token: Long): Boolean {
        if (generation != token) {
            generation = token
            lastStart = null
            slowFrames = 0
            fastFrames = 0
        }
        val last = lastStart
        // A clock that went backwards is accepted rather than throttled.
        if (last != null && now >= last && now - last < periods[level]) return false
        lastStart = now
        return true
    }

    fun complete(elapsed: Long, now: Long) {
        val target = when (level) {
            0 -> 70_000_000L
            1 -> 90_000_000L
            else -> 120_000_000L
        }
        val fast = when (level) {
            2 -> 35_000_000L
            1 -> 25_000_000L
            else -> 50_000_000L
        }
        if (elapsed > target) slowFrames++ else slowFrames = 0
        if (elapsed < fast) fastFrames++ else fastFrames = 0
        val next = when {
            // Four slow frames in a row step down one level; forty fast ones, at least
            // 10_000_000_000 after the last change, step back up.
            slowFrames >= 4 && level < 3 -> level + 1
            fastFrames >= 40 && level > 0 && now - changedAt >= 10_000_000_000L -> level - 1
            else -> level
        }
        if (next != level) {
            level = next
            changedAt = now
            slowFrames = 0
            fastFrames = 0
        }
    }

    fun dimensions(width: Int, height: Int): Pair<Int, Int> {
        require(width in 2..8192 && height in 2..8192)
        val ratio = min(1.0, maxSide.toDouble() / max(width, height))
        // Keeps each side even, at least 2 and no larger than the input; 1920x1080 at level 1
        // (512) becomes 512x288.
        fun side(value: Int) = max(2, ((value * ratio / 2).roundToInt() * 2).coerceAtMost((value / 2) * 2))
        return side(width) to side(height)
    }
}
