package com.jalrivex.kairos

/**
 * Function value that always returns null, the only value Nothing? admits.
 */
private object CameraBlurProcessorNoOp : () -> Nothing? {
    override operator fun invoke(): Nothing? = null
}
