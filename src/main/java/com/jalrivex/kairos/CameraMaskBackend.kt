package com.jalrivex.kairos

/**
 * Computes a foreground mask synchronously for one packed frame.
 */
interface CameraMaskBackend : AutoCloseable {
    fun segment(frame: CameraPixels): ForegroundMask
}
