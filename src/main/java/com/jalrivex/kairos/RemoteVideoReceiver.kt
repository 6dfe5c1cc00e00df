/*
 * Tracks incoming remote camera and screen-share video from a LiveKit room and restarts one
 * stalled publication at a time when VideoRecoveryPolicy names its sid. A monitor coroutine ticks
 * once a second. On each tick it reports foreground state to the policy and rebuilds the snapshot,
 * calling changed when the list differs. If no recovery job is running, it then asks the policy
 * for a sid to recover. snapshot keeps one frame lease per subscribed camera and feeds each
 * lease's last frame time into the policy.
 */
package com.jalrivex.kairos

import android.os.SystemClock
import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteVideoReceiver(
    private val room: Room,
    private val scope: CoroutineScope,
    private val visible: () -> Boolean,
    private val changed: () -> Unit,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val allowedUser: (String) -> Boolean = { true }
) : AutoCloseable {
    // Keyed by publication sid, holding one lease per subscribed camera track.
    private val leases = linkedMapOf<String, IncomingVideoLease>()
    private val health = VideoRecoveryPolicy()
    private var previous = emptyList<VideoItem>()
    private var recovering: RemoteTrackPublication? = null
    private var recovery: Job? = null
    private var closed = false
    private val monitor = scope.launch {
        while (isActive && !closed) {
            delay(1_000); val now = clock()
            health.foreground(visible() && room.state == Room.State.CONNECTED, now)
            val current = snapshot(); if (current != previous) { previous = current; changed() }
            // The sid must still match an eligible publication from an allowed user, otherwise
            // nothing is recovered on this tick.
            if (recovery?.isActive != true) health.next(now)?.let { sid -> publications().firstOrNull { it.sid == sid && eligible(it) }?.let(::recover) }
        }
    }

    private fun publications() = room.remoteParticipants.values
        .filter { allowedUser(PersonalMediaBlocks.userId(it.metadata)) }
        .flatMap { participant -> participant.trackPublications.values.filterIsInstance<RemoteTrackPublication>() }
    // The recovering clause keeps the publication being restarted eligible while its subscription
    // is briefly switched off.
    private fun eligible(publication: RemoteTrackPublication) =
        publication.kind == Track.Kind.VIDEO && !publication.muted && publication.subscriptionAllowed &&
            (publication.isDesired || publication == recovering)

    fun snapshot(): List<VideoItem> {
        if (closed) return emptyList()
        val requested = mutableListOf<VideoItem>(); val currentCamera = linkedSetOf<String>(); val cameras = linkedSetOf<String>()
        room.remoteParticipants.values.forEach { participant ->
            val userId = runCatching { JSONObject(participant.metadata ?: "{}").optString("userId") }.getOrDefault("")
            if (userId.isEmpty() || !allowedUser(userId)) return@forEach
            participant.trackPublications.values.filterIsInstance<RemoteTrackPublication>().forEach { publication ->
                if (!eligible(publication)) return@forEach
                val screen = publication.source == Track.Source.SCREEN_SHARE
                val configured = publication.track as? RemoteVideoTrack
                // Every eligible camera is sampled, even before it is subscribed, and a camera
                // with no lease reports a last frame time of 0.
                if (!screen) { cameras += publication.sid; health.sample(publication.sid, leases[publication.sid]?.lastFrameAt ?: 0L, clock()) }
                if (!publication.subscribed || configured == null) return@forEach
                requested += VideoItem(userId, publication.sid, configured, local = false, screen = screen)
                if (!screen) {
                    currentCamera += publication.sid
                    // A lease is replaced only when the track object itself changed, so frame
                    // timing carries across snapshots of the same track.
                    if (leases[publication.sid]?.track !== configured) { leases.remove(publication.sid)?.close(); leases[publication.sid] = IncomingVideoLease(configured, clock) }
                }
            }
        }
        // Leases for cameras that are no longer subscribed and eligible are closed; screen shares
        // never get a lease.
        leases.keys.toList().filterNot(currentCamera::contains).forEach { leases.remove(it)?.close() }
        health.retain(cameras); return requested
    }
    // Returns Unit when no lease exists for the key.
    fun keepSize(key: String, width: Int, height: Int) = leases[key]?.keepSize(width, height) ?: Unit

    private fun recover(publication: RemoteTrackPublication) {
        recovering = publication
        recovery = scope.launch {
            try {
                // Returning here still runs the finally block below.
                if (closed || !visible() || room.state != Room.State.CONNECTED || !eligible(publication)) return@launch
                Log.i("KAIROS", "Recovering one stalled incoming camera")
                // Briefly unsubscribe; the finally block subscribes again.
                publication.setSubscribed(false)
                delay(800)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { Log.w("KAIROS", "Incoming camera recovery could not finish", e) }
            finally { if (!closed && room.state != Room.State.DISCONNECTED && publications().any { it === publication }) runCatching { publication.setSubscribed(true) }; recovering = null; if (!closed) changed() }
        }
    }

    override fun close() {
        // Repeated calls return at once; setting closed also makes snapshot return an empty list.
        if (closed) return; closed = true; monitor.cancel(); recovery?.cancel(); recovery = null; recovering = null
        leases.values.forEach(IncomingVideoLease::close); leases.clear(); health.clear()
    }
}
