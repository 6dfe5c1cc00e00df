/*
 * Tests the media rules on their own, under Robolectric: personal block lists, mini-window exit
 * data, how the mini window pages through videos, the blur gate's generation tokens, the blur work
 * budget, the blur itself and the camera mask wire format. Each test builds its object fresh and
 * then drives it through accepted and refused inputs in sequence. Later assertions depend on the
 * state that earlier calls left behind, so reordering steps changes what is being tested. Refusals
 * are checked with the fails helper.
 */
package com.jalrivex.kairos

import android.net.Uri
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.webrtc.peerconnection.RTCThreadToken
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    /**
     * Passes when the block throws anything at all and fails the test when it returns normally, so
     * it does not tell one exception type from another.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun personalBlocksTakeOnlyNewerValidLists() {
        val blocks = PersonalMediaBlocks()
        // Revision 2 with one entry is taken and reports true, after which bob is blocked.
        assertTrue(blocks.replace(setOf("bob"), 2))
        assertFalse(blocks.allows("bob"))
        // An older revision is refused with false, even when its list is empty.
        assertFalse(blocks.replace(setOf(), 1))
        // Sending the same revision with the same list again is not an error; it just reports
        // false.
        assertFalse(blocks.replace(setOf("bob"), 2))
        // The same revision with a different list throws instead of returning false, so
        // conflicting content at one revision is treated as an error.
        fails { blocks.replace(setOf("eve"), 2) }
        // Revision 3 with an empty list unblocks bob.
        assertTrue(blocks.replace(setOf(), 3))
        // The empty user id is not allowed even though no list blocks it.
        assertTrue(blocks.allows("bob") && !blocks.allows(""))
        // Parsing refuses a control character inside an id, a non-string entry, and a list of 501
        // ids.
        fails { PersonalMediaBlocks.parse(JSONArray().put("a\u0000")) }
        fails { PersonalMediaBlocks.parse(JSONArray().put(7)) }
        fails { PersonalMediaBlocks.parse(JSONArray((0..500).map { "u$it" })) }
        // A whole-valued Double is read as a Long revision.
        assertEquals(3L, PersonalMediaBlocks.revision(3.0))
        // Fractions, NaN, 2^53, negatives and strings are all refused as revisions.
        listOf(3.5, Double.NaN, 9007199254740992.0, -1, "3").forEach { value -> fails { PersonalMediaBlocks.revision(value) } }
        // An id longer than 100 characters reads as an empty id rather than throwing.
        assertEquals("", PersonalMediaBlocks.userId("{\"userId\":\"${"x".repeat(101)}\"}"))
    }

    @Test
    fun pipExitDataBelongsToOneServiceAndEpoch() {
        val scope = PipExitScope()
        // Exit data is built for epoch 3 and a 32-character lowercase hex key.
        val data = scope.data(3, "a".repeat(32))
        assertTrue(scope.matches(data, 3))
        assertFalse(scope.matches(data, 4))
        // A second scope instance does not match the first one's data at the same epoch, so each
        // instance carries something of its own.
        assertFalse(PipExitScope().matches(data, 3))
        // Even one appended character in the URI breaks the match.
        assertFalse(scope.matches(Uri.parse(data.toString() + "0"), 3))
        // Uppercase key characters are refused.
        fails { scope.data(3, "A".repeat(32)) }
    }

    @Test
    fun miniWindowPagesThroughOneVideoPerSourceInOrder() {
        // A token that reports itself as never disposed, which is enough to construct tracks here.
        val token = object : RTCThreadToken { override val isDisposed = false }
        fun item(user: String, key: String, local: Boolean = false, screen: Boolean = false) =
            VideoItem(user, key, object : VideoTrack(key, livekit.org.webrtc.VideoTrack(1L), token) {}, local, screen)
        val mine = item("me", "k0", local = true)
        val bob = item("bob", "k2")
        val bobAgain = item("bob", "k3")
        val screen = item("amy", "k1", screen = true)
        // The list is deliberately not in display order: screen share first, bob twice, the local
        // camera last.
        val items = listOf(screen, bobAgain, bob, mine)
        val selection = PipVideoSelection()
        // Four items but only three users, so bob's two videos count as one source.
        assertEquals(3, selection.count(items))
        // With nothing chosen, the local video is shown. Stepping wraps at both ends: one step
        // back from it reaches the screen share, and one step forward from there returns to it.
        assertEquals(mine, selection.current(items))
        assertEquals(screen, selection.move(items, -1))
        assertEquals(mine, selection.move(items, 1))
        // One step forward from the local video lands on bob's source, which is left out of the
        // shorter list below.
        selection.move(items, 1)
        // When the chosen source leaves, the first one is shown again.
        assertEquals(mine, selection.current(listOf(mine, screen)))
        // A step of two throws.
        fails { selection.move(items, 2) }
    }

    @Test
    fun blurGateTokensExpireWithEachChange() {
        val gate = BlurFrameGate()
        gate.start()
        gate.enabled = true
        // The token is the generation that is current after start and enabling.
        val token = gate.generation
        assertTrue(gate.accepts(token))
        // Reset moves the generation on, so the old token can neither pass frames nor record a
        // failure.
        gate.reset()
        assertFalse(gate.accepts(token) || gate.fail(token))
        val current = gate.generation
        // Recording a failure at the current generation succeeds, and frames at that generation
        // are refused afterwards.
        assertTrue(gate.fail(current))
        assertFalse(gate.accepts(gate.generation))
        gate.enabled = true // the same value again clears the failure
        assertTrue(gate.accepts(gate.generation))
        // After close, start does not revive the gate: it stays stopped and refuses frames.
        gate.close()
        gate.start()
        assertFalse(gate.running || gate.accepts(gate.generation))
    }

    @Test
    fun blurBudgetPacesAndShrinksUnderSlowFrames() {
        val budget = BlurWorkBudget()
        // Before any frame costs are known, full HD passes through unscaled.
        assertEquals(Pair(1920, 1080), budget.dimensions(1920, 1080))
        // Times are in nanoseconds; with no cost recorded, two starts 1 ns apart are both allowed.
        assertTrue(budget.start(0, 1) && budget.start(1, 1))
        // Four 80 ms frames cut the longest side to 512.
        repeat(4) { budget.complete(80_000_000, 0) }
        assertEquals(512, budget.maxSide)
        // The aspect ratio is kept: 1080 * 512 / 1920 = 288.
        assertEquals(Pair(512, 288), budget.dimensions(1920, 1080))
        // Eight 200 ms frames cut the side further, to 256.
        repeat(8) { budget.complete(200_000_000, 0) }
        assertEquals(256, budget.maxSide)
        assertTrue(budget.start(0, 2))
        // After slow frames, starts are paced: 100 ms after the last start is too soon and 130 ms
        // is enough.
        assertFalse(budget.start(100_000_000, 2))
        assertTrue(budget.start(130_000_000, 2))
        // Forty fast frames raise the level only ten seconds after the last change.
        repeat(40) { budget.complete(1_000_000, 5_000_000_000) }
        assertEquals(256, budget.maxSide)
        // At 20 s the ten-second wait has passed, and forty fast frames raise the side one step,
        // from 256 to 352.
        repeat(40) { budget.complete(1_000_000, 20_000_000_000) }
        assertEquals(352, budget.maxSide)
        // A 1x100 frame is refused.
        fails { budget.dimensions(1, 100) }
    }

    @Test
    fun blurKeepsTheForegroundAndFollowsRotation() {
        // Luma alternates between 0 and 250, so any smoothing pulls pixels toward the middle.
        val y = ByteArray(16 * 8) { (if (it % 2 == 0) 0 else 250).toByte() }
        // The 16x8 frame has 32-byte chroma planes, which is 8x4 each.
        val frame = CameraPixels(16, 8, 0, 0, y, ByteArray(32) { 100 }, ByteArray(32) { 50 })
        // A 1x1 mask covers the whole frame; full foreground leaves luma byte for byte unchanged.
        assertArrayEquals(y, BackgroundBlur.apply(frame, ForegroundMask(1, 1, floatArrayOf(1f))).y)
        // Full background changes luma.
        assertFalse(y.contentEquals(BackgroundBlur.apply(frame, ForegroundMask(1, 1, floatArrayOf(0f))).y))
        // With a quarter turn the mask's top row lies along the frame's left side.
        val topRow = ForegroundMask(2, 2, floatArrayOf(1f, 1f, 0f, 0f))
        val turned = BackgroundBlur.apply(frame.copy(rotation = 90), topRow).y
        // Row 3, column 0 lies on the left edge under the mask's foreground row and keeps its
        // value.
        assertEquals(y[3 * 16].toInt() and 0xff, turned[3 * 16].toInt() and 0xff)
        // Row 3, column 15 was 250 and now falls in 60..190, so it was blurred.
        assertTrue((turned[3 * 16 + 15].toInt() and 0xff) in 60..190)
        // A mask with fewer values than its 2x2 size needs throws.
        fails { BackgroundBlur.apply(frame, ForegroundMask(2, 2, floatArrayOf(1f))) }
    }

    @Test
    fun maskProtocolCarriesFramesAndMasksAndRejectsMalformedOnes() {
        // A 4x2 frame with rotation 90 and 7 as its last header value, and one byte per chroma
        // plane entry.
        val frame = CameraPixels(4, 2, 90, 7, ByteArray(8) { it.toByte() }, byteArrayOf(1, 2), byteArrayOf(3, 4))
        // The frame is written to memory and read back with the same expected size, rotation and
        // 7.
        val written = ByteArrayOutputStream().also { CameraMaskProtocol.writeFrame(frame, it) }.toByteArray()
        val read = CameraMaskProtocol.readFrame(written.inputStream(), 4, 2, 90, 7)
        assertArrayEquals(frame.y, read.y)
        assertArrayEquals(frame.v, read.v)
        // One trailing byte after the frame makes the read fail.
        fails { CameraMaskProtocol.readFrame((written + 0).inputStream(), 4, 2, 90, 7) }
        // Odd width 3 fails validation.
        fails { CameraMaskProtocol.validateFrame(frame.copy(width = 3)) }
        // Reading with an expected rotation of 45 fails against the written 90.
        fails { CameraMaskProtocol.readFrame(written.inputStream(), 4, 2, 45, 7) }
        val mask = ForegroundMask(3, 2, floatArrayOf(0f, .25f, .5f, .75f, 1f, 0f))
        val packed = CameraMaskProtocol.packMask(mask)
        // Packing and then unpacking at the same size returns these quarter-step values exactly,
        // with zero tolerance.
        assertArrayEquals(mask.values, CameraMaskProtocol.unpackMask(3, 2, packed).values, 0f)
        // Unpacking at a size other than the packed 3x2 fails.
        fails { CameraMaskProtocol.unpackMask(2, 2, packed) }
        fails { CameraMaskProtocol.unpackMask(3, 3, packed) }
        // NaN cannot be packed.
        fails { CameraMaskProtocol.packMask(ForegroundMask(1, 1, floatArrayOf(Float.NaN))) }
    }
}
