/*
 * Keeps a versioned set of blocked user ids and applies it to a LiveKit room by muting and
 * unsubscribing the tracks of blocked participants. Connect options turn auto-subscribe off, so
 * subscription is decided here. replace must accept a newer version before apply reflects new ids,
 * and clear returns to no blocks at revision -1.
 */
package com.jalrivex.kairos

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap
import kotlin.math.floor

class PersonalMediaBlocks {
    private var revision = -1L
    private var blocked = emptySet<String>()
    /**
     * Holds the last allow decision per publication, weakly keyed, so that setSubscribed is called
     * again only when the decision flips.
     */
    private val decisions = WeakHashMap<RemoteTrackPublication, Boolean>()

    /**
     * An empty id, which userId returns for unreadable metadata, is never allowed.
     */
    fun allows(userId: String) = userId.isNotEmpty() && userId !in blocked

    fun replace(ids: Set<String>, version: Long): Boolean {
        // Versions must stay below 2^53.
        require(version in 0L until 9007199254740992L) { "Некорректная версия блокировок." }
        // Older versions are ignored. The same version with different ids throws. Only a newer
        // version replaces the set and returns true.
        return when {
            version < revision -> false
            version == revision -> if (ids != blocked)
                error("Список блокировок изменился. Дождитесь обновления комнаты.") else false
            else -> {
                blocked = ids.toSet()
                revision = version
                true
            }
        }
    }

    fun clear() {
        revision = -1L
        blocked = emptySet()
        decisions.clear()
    }

    fun forgetRoom() = decisions.clear()

    fun apply(room: Room, reconnect: Boolean = false) = room.remoteParticipants.values.forEach { participant ->
        val allowed = allows(userId(participant.metadata))
        participant.trackPublications.values.mapNotNull { it as? RemoteTrackPublication }.forEach { publication ->
            (publication.track as? RemoteAudioTrack)?.setVolume(if (allowed) 1.0 else 0.0)
            // put returns the previous value, or null for a publication seen for the first time,
            // so the first pass always counts as a change.
            val changedDecision = decisions.put(publication, allowed) != allowed
            // A resubscribe is also forced on reconnect, and a blocked publication that is still
            // desired is unsubscribed again.
            if (reconnect || changedDecision || (!allowed && publication.isDesired))
                publication.setSubscribed(allowed)
        }
    }

    companion object {
        fun connectOptions() = ConnectOptions(autoSubscribe = false)

        /**
         * Returns "" when the metadata is null, malformed, has a non-string userId, or has an id
         * outside 1 to 100 characters.
         */
        fun userId(metadata: String?) =
            runCatching { JSONObject(metadata ?: "{}").opt("userId") as? String }
                .getOrNull()
                ?.takeIf { it.length in 1..100 } ?: ""

        /**
         * Any bad entry rejects the whole list, and duplicate ids collapse into one.
         */
        fun parse(value: JSONArray): Set<String> {
            require(value.length() <= 500) { "Слишком большой список блокировок." }
            return (0 until value.length()).map { index ->
                (value.opt(index) as? String)?.takeIf { text ->
                    text.length in 1..100 && text.codePoints().noneMatch {
                        Character.getType(it) in setOf(Character.CONTROL.toInt(), Character.FORMAT.toInt())
                    }
                } ?: throw IllegalArgumentException("Некорректный список блокировок.")
            }.toSet()
        }

        fun revision(value: Any?): Long {
            val number = value as? Number
            val result = number?.toDouble()
            // Accepts only whole, finite numbers from 0 up to but not including 2^53. For example,
            // 3.0 gives 3, while 3.5, -1 or the string "3" throws.
            return result?.takeIf { it.isFinite() && floor(it) == it }?.let(Double::toLong)
                ?.takeIf { it in 0L until 9007199254740992L }
                ?: throw IllegalArgumentException("Некорректная версия блокировок.")
        }
    }
}
