/*
 * Hands out a generation token that blur work must present to accepts; start, stop, reset, fail,
 * close and any real change to enabled all bump it, so work begun under an older token is
 * rejected.
 */
package com.jalrivex.kairos

class BlurFrameGate {
    var generation = 0L
        private set
    var running = false
        private set
    var failed = false
        private set
    var closed = false
        private set
    var enabled = false
        set(value) {
            if (closed) return
            // Setting the same value again still counts after a failure, clearing it.
            if (field == value && !failed) return
            field = value
            failed = false
            generation++
        }

    fun start() {
        if (closed) return
        running = true
        generation++
    }

    fun stop() {
        running = false
        generation++
    }

    fun reset() {
        generation++
    }

    fun fail(token: Long): Boolean {
        if (!accepts(token)) return false
        failed = true
        generation++
        return true
    }

    fun accepts(token: Long): Boolean = !closed && running && !failed && token == generation

    fun close() {
        closed = true
        stop()
    }
}
