package com.jalrivex.kairos

/**
 * A durable device token bound to one user; compared by value.
 */
internal data class AppDeviceCredential(
    val deviceToken: String,
    val userId: String,
)
