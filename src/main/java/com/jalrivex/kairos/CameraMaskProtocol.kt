/*
 * Defines the format and limits for sending camera frames out for segmentation and getting masks
 * back. Message codes and field keys name the parts of an exchange, while a frame body is only the
 * raw Y, U and V planes written back to back, so the reader must be given width, height and
 * rotation separately. Masks travel as deflated little-endian floats, capped at MAX_MASK_BYTES
 * after compression. Readers check sizes exactly and reject short data, trailing bytes and
 * non-finite values.
 */
package com.jalrivex.kairos

import java.io.DataInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

object CameraMaskProtocol {
    const val MAX_SIDE = 1920
    const val MAX_MASK_SIDE = 256
    const val MAX_MASK_BYTES = 263168

    const val PROCESS = 1
    const val RESULT = 2
    const val ERROR = 3
    const val ABORT = 4

    const val CLIENT = "client"
    const val REQUEST = "request"
    const val GENERATION = "generation"
    const val WIDTH = "width"
    const val HEIGHT = "height"
    const val ROTATION = "rotation"
    const val TIMESTAMP = "timestamp"
    const val INPUT = "input"
    const val MASK = "mask"
    const val FAILURE = "failure"

    /**
     * Frames on this path must have even sides from 2 to 1920 and quarter-size chroma planes:
     * 640×480 needs 307200 luma bytes and 76800 for each of U and V.
     */
    fun validateFrame(frame: CameraPixels) {
        validateFrameSize(frame.width, frame.height, frame.rotation)
        require(frame.y.size == frame.width * frame.height) { "Invalid camera luma size" }
        val chromaSize = (frame.width / 2) * (frame.height / 2)
        require(frame.u.size == chromaSize && frame.v.size == chromaSize) {
            "Invalid camera chroma size"
        }
    }

    private fun validateFrameSize(width: Int, height: Int, rotation: Int) {
        require(width in 2..MAX_SIDE && height in 2..MAX_SIDE && width % 2 == 0 && height % 2 == 0) {
            "Invalid camera dimensions"
        }
        require(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            "Invalid camera rotation"
        }
    }

    /**
     * Validates first, so an invalid frame writes nothing; then writes the three planes and
     * flushes.
     */
    fun writeFrame(frame: CameraPixels, output: OutputStream) {
        validateFrame(frame)
        output.write(frame.y)
        output.write(frame.u)
        output.write(frame.v)
        output.flush()
    }

    /**
     * Reads exactly the planes implied by the given size; readFully throws EOFException if the
     * stream ends early, and any byte after the V plane is rejected, so the stream must carry one
     * frame and then end.
     */
    fun readFrame(
        input: InputStream,
        width: Int,
        height: Int,
        rotation: Int,
        timestamp: Long,
    ): CameraPixels {
        validateFrameSize(width, height, rotation)
        val y = ByteArray(width * height)
        val chromaSize = (width / 2) * (height / 2)
        val u = ByteArray(chromaSize)
        val v = ByteArray(chromaSize)
        val stream = DataInputStream(input)
        stream.readFully(y)
        stream.readFully(u)
        stream.readFully(v)
        if (stream.read() != -1) throw IllegalArgumentException("Unexpected bytes after camera frame")
        return CameraPixels(width, height, rotation, timestamp, y, u, v)
    }

    /**
     * Masks may be 1 to 256 pixels per side; returns the number of values.
     */
    private fun maskSize(width: Int, height: Int): Int {
        require(width in 1..MAX_MASK_SIDE && height in 1..MAX_MASK_SIDE) {
            "Invalid camera mask dimensions"
        }
        return width * height
    }

    /**
     * Rejects a wrong size and NaN or infinite values, writes each float as 4 little-endian bytes
     * and deflates them; a result over MAX_MASK_BYTES throws IllegalArgumentException. A 256×256
     * mask is 65536 floats, 262144 bytes before compression.
     */
    fun packMask(mask: ForegroundMask): ByteArray {
        require(mask.values.size == maskSize(mask.width, mask.height)) { "Invalid camera mask size" }
        require(mask.values.all { it.isFinite() }) { "Invalid camera mask values" }
        val raw = ByteBuffer.allocate(mask.values.size * Float.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        raw.asFloatBuffer().put(mask.values)
        val compressed = ByteArrayOutputStream()
        DeflaterOutputStream(compressed).use { it.write(raw.array()) }
        return compressed.toByteArray().also {
            require(it.size <= MAX_MASK_BYTES) { "Camera mask exceeds IPC limit" }
        }
    }

    /**
     * Inflates exactly width × height × 4 bytes; too little data throws EOFException and extra
     * data IllegalArgumentException, so the declared size must match. Decoded values must all be
     * finite.
     */
    fun unpackMask(width: Int, height: Int, compressed: ByteArray): ForegroundMask {
        val pixels = maskSize(width, height)
        require(compressed.isNotEmpty() && compressed.size <= MAX_MASK_BYTES) {
            "Invalid compressed camera mask size"
        }
        val raw = ByteArray(pixels * Float.SIZE_BYTES)
        InflaterInputStream(compressed.inputStream()).use { input ->
            val stream = DataInputStream(input)
            stream.readFully(raw)
            if (stream.read() != -1) {
                throw IllegalArgumentException("Camera mask exceeds declared dimensions")
            }
        }
        val values = FloatArray(pixels)
        ByteBuffer.wrap(raw)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asFloatBuffer()
            .get(values)
        require(values.all { it.isFinite() }) { "Invalid camera mask values" }
        return ForegroundMask(width, height, values)
    }
}
