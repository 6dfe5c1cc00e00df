package com.jalrivex.kairos

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the waiter completes, and rethrows if it failed or was cancelled.
 */
private suspend fun awaitWaiter(waiter: CompletableDeferred<Boolean>): Boolean = waiter.await()
