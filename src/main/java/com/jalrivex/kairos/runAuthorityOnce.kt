package com.jalrivex.kairos

/**
 * Runs authority exactly once; any exception or cancellation reaches the caller.
 */
private suspend fun runAuthorityOnce(authority: suspend () -> Unit) = authority()
