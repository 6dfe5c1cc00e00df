/*
 * Turns a font scale into a page zoom percentage and a small-text multiplier, both clamped to
 * fixed ranges.
 */
package com.jalrivex.kairos

import kotlin.math.roundToInt

internal object LobbyTextScale {
    private const val MIN_SCALE = 0.5f
    private const val MAX_SCALE = 3f
    private const val MIN_SMALL_TEXT = 1f
    private const val MAX_SMALL_TEXT = 2f

    /**
     * NaN or infinity falls back to 1, for example zoom 100.
     */
    private fun scale(value: Float): Float =
        if (value.isFinite()) value.coerceIn(MIN_SCALE, MAX_SCALE) else 1f

    fun zoom(
        lobby: Boolean,
        fontScale: Float,
    ): Int =
        if (lobby) {
            // The lobby ignores fontScale. Otherwise 1.3 gives 130, and 5 clamps to 300.
            100
        } else {
            (100 * scale(fontScale)).roundToInt()
        }

    fun smallText(fontScale: Float): Float = scale(fontScale).coerceIn(MIN_SMALL_TEXT, MAX_SMALL_TEXT)
}
