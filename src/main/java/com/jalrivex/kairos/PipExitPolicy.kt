/*
 * Returns true only for a finishing picture-in-picture activity that is outside a configuration
 * change, unlocked and interactive, and that belongs to the current host and call.
 */
package com.jalrivex.kairos

fun shouldExitFinishedPip(
    wasPip: Boolean,
    finishing: Boolean,
    changingConfiguration: Boolean,
    locked: Boolean,
    interactive: Boolean,
    currentHost: Boolean,
    currentCall: Boolean,
) = wasPip && finishing && !changingConfiguration &&
    !locked && interactive && currentHost && currentCall
