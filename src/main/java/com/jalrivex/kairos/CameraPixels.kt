/*
 * Holds one camera frame's dimensions, rotation, timestamp and three byte arrays.
 */
package com.jalrivex.kairos

data class CameraPixels(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val timestamp: Long,
    val y: ByteArray,
    val u: ByteArray,
    val v: ByteArray,
)
