/*
 * Tests DataTrackStream over a fake DataTrackStreamInterface whose next is fed by hand. A null
 * from next ends the flow, and close ends a collection whose next never returns.
 */
package io.livekit.android.room.datatrack

import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class DataTrackStreamTest {
    @Test
    fun framesFlowUntilTheTrackEndsOrTheStreamIsClosed() = runBlocking {
        val frames = Channel<ByteArray?>(Channel.UNLIMITED)
        listOf(byteArrayOf(1), byteArrayOf(2), null).forEach { frames.send(it) }
        val ending = DataTrackStream(object : DataTrackStreamInterface {
            override suspend fun next() = frames.receive()
        }, Dispatchers.Default)
        // Frames 1 and 2 are collected and the null ends the flow, so toList gives two single-byte
        // payloads; the timeout turns a hang into a failure.
        assertEquals(listOf(1, 2), withTimeout(5_000) { ending.flow.toList() }.map { it.payload.single().toInt() })

        val open = DataTrackStream(object : DataTrackStreamInterface {
            override suspend fun next(): ByteArray? = awaitCancellation()
        }, Dispatchers.Default)
        val collected = async { open.flow.toList() }
        // The delay gives the collector time to start waiting inside next before close.
        delay(100)
        open.close()
        assertEquals(0, withTimeout(5_000) { collected.await() }.size)
    }
}
