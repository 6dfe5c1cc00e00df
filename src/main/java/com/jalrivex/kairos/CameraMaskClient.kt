/*
 * Declares a closeable client that returns a mask for camera pixels as an asynchronous Task.
 */
package com.jalrivex.kairos

import com.google.android.gms.tasks.Task

interface CameraMaskClient : AutoCloseable {
    fun process(frame: CameraPixels): Task<ForegroundMask>
}
