package com.jalrivex.kairos

/**
 * Function value that always returns null, the only value Nothing? admits.
 */
internal object CameraBlurProcessorNoOp : () -> Nothing? {
    override operator fun invoke(): Nothing? = null
}
