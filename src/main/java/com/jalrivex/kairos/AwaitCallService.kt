package com.jalrivex.kairos

import kotlinx.coroutines.delay

private suspend fun awaitCallService(start: () -> Unit): CallService {
    // Start the service at most once when no instance exists, then poll until a
    // non-closing instance is available.
    var started = false
    while (true) {
        val instance = CallService.instance
        val service = instance?.takeIf { !it.isClosing }
        if (service != null) return service
        // While a closing instance still exists, start is skipped until it clears.
        if (!started && instance == null) {
            start()
            started = true
        }
        // There is no timeout, so only cancellation ends this wait.
        delay(50)
    }
}
