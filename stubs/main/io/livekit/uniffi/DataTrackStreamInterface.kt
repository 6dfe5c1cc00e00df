// Stand-in for the LiveKit Rust core's data track stream binding (io.livekit.uniffi is in no
// served LiveKit): next gives a frame's payload, or null once the track has ended.
package io.livekit.uniffi

interface DataTrackStreamInterface {
    suspend fun next(): ByteArray?
}
