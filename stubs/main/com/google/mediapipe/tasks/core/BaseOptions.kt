// Stand-in for MediaPipe tasks' base options (com.google.mediapipe is not served).
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var path: String? = null
        private var delegate = Delegate.CPU
        fun setModelAssetPath(value: String) = apply { path = value }
        fun setDelegate(value: Delegate) = apply { delegate = value }
        /**
         * No model path check here. MediaPipe's build rejects options that name no model.
         */
        fun build() = BaseOptions(path, delegate)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
