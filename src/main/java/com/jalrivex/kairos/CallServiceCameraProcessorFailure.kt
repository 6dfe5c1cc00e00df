package com.jalrivex.kairos

import kotlin.jvm.internal.Ref

/**
 * Passes whichever processor the caller's reference holds to handleCameraProcessingFailure.
 */
private suspend fun CallService.handleCameraProcessorFailure(
    processorRef: Ref.ObjectRef<CameraBlurProcessor>,
) {
    // The captured processor is a lateinit local, so an unset reference is reported as such.
    handleCameraProcessingFailure(
        processorRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property processor has not been initialized"),
    )
}
