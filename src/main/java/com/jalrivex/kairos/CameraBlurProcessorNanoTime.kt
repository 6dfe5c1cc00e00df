package com.jalrivex.kairos

/**
 * Supplies System.nanoTime as a () -> Long function value.
 */
internal object CameraBlurProcessorNanoTime : () -> Long {
    override operator fun invoke() = System.nanoTime()
}
