package com.jalrivex.kairos

/**
 * Holds a mask's width, height and float values.
 */
data class ForegroundMask(
    val width: Int,
    val height: Int,
    val values: FloatArray,
)
