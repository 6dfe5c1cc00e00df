// Stand-in for the data track frame of LiveKit releases newer than the served 2.26.0.
package io.livekit.android.room.datatrack

class DataTrackFrame(val payload: ByteArray)
