package com.jalrivex.kairos

/**
 * Size and top-left margins, in pixels, of a scaled video view.
 */
data class FrameRect(
    val width: Int,
    val height: Int,
    val left: Int,
    val top: Int,
)
