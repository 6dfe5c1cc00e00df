/*
 * Supplies LiveKit reconnect delays, taking each wait from CallPolicy by attempt count until the
 * retry window has elapsed.
 */
package com.jalrivex.kairos

import io.livekit.android.room.network.ReconnectContext
import io.livekit.android.room.network.ReconnectPolicy
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ConnectVoiceReconnectPolicy : ReconnectPolicy {
    override fun getNextRetryDelay(context: ReconnectContext): Duration? {
        // Stops retrying once ten minutes have passed.
        if (context.elapsedTime.inWholeMilliseconds >= CallPolicy.RETRY_WINDOW_MS) return null
        // CallPolicy.retryDelay gives milliseconds for the attempt number, converted here to a
        // Duration.
        return CallPolicy.retryDelay(context.retryCount).toDuration(DurationUnit.MILLISECONDS)
    }
}
