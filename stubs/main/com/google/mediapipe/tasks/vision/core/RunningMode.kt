// Stand-in for MediaPipe vision's running mode (com.google.mediapipe is not served).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
