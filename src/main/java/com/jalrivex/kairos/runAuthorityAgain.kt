package com.jalrivex.kairos

/**
 * Runs authority one more time; any failure propagates to the caller unchanged.
 */
private suspend fun runAuthorityAgain(authority: suspend () -> Unit) = authority()
