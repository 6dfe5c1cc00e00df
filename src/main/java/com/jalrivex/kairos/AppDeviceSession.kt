/*
 * Keeps a per-device app credential tied to the signed-in web session. It restores the session
 * from that credential, registers a new credential, or discards one that no longer matches the
 * server's view of the user. A generation counter is the shared clock: login, logout, clear and a
 * newly seen session all bump it, and any in-flight work that captured an older value stops before
 * writing. The stateLock guards the store and the plain fields. The mutex runs one synchronize at
 * a time, and clear waits on it. Logout has two phases: prepareLogout snapshots state and returns
 * an attempt id, and completeLogout commits only if nothing changed since then.
 */
package com.jalrivex.kairos

import android.content.Context
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The cleanup scope uses a SupervisorJob, so one failed background revoke does not cancel the
 * others. The clock is elapsedRealtime, which is monotonic and makes expiry and maintenance
 * deadlines immune to wall-clock changes.
 */
internal class AppDeviceSession(
    private val store: AppDeviceStore,
    private val http: AppDeviceHttp,
    private val cookies: AppDeviceCookies,
    private val cleanupScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val now: () -> Long = { SystemClock.elapsedRealtime() }
) {
    // The epoch is the generation at the time of reading, and withPushIdentity rejects the
    // identity once the generation has moved on.
    class PushIdentity internal constructor(
        val credential: AppDeviceCredential,
        val epoch: Long
    )

    private val mutex = Mutex()
    // Work compares a captured copy of this value with the current one; a mismatch means a login,
    // logout or clear happened meanwhile, and the work must not write.
    private val generation = AtomicLong()
    private val stateLock = Any()
    // Counts background revokes still running; while it is above zero no push identity is handed
    // out.
    private val cleanups = AtomicInteger()
    // Keyed by a random UUID per prepareLogout call; entries expire 120 seconds after creation.
    private val logoutAttempts = linkedMapOf<String, LogoutAttempt>()
    // False from loginCompleted and during synchronize until a run ends verified.
    private var pushReady = true
    // An elapsedRealtime deadline; 0 makes maintenance due at once.
    private var nextMaintenance = 0L
    private var maintenancePending = false
    private var unsupported = false

    // Returns null while a logout is pending, a cleanup is running, or the state has not been
    // verified since login.
    internal fun pushIdentity(): PushIdentity? = synchronized(stateLock) {
        if (!pushReady || logoutAttempts.isNotEmpty() || cleanups.get() > 0) {
            null
        } else store.read()?.let { PushIdentity(it, generation.get()) }
    }

    // The check and the action run in one synchronized block on stateLock, so the identity cannot
    // change between them. Returns false without running the action if any condition fails.
    internal fun withPushIdentity(
        identity: PushIdentity,
        action: () -> Unit
    ): Boolean = synchronized(stateLock) {
        if (!pushReady || logoutAttempts.isNotEmpty() || cleanups.get() > 0 ||
            generation.get() != identity.epoch || store.read() != identity.credential
        ) false else run(action).let { true }
    }

    // known=false means the reply could not be interpreted; id=null with known=true means the
    // server reported no user.
    private data class Identity(
        val id: String?,
        val guest: Boolean = false,
        val known: Boolean = true
    )

    // For example, status 200 with {"user":null} gives Identity(null, known=true). A user object
    // whose id fails validUser, a non-object user, or a non-200 status gives known=false.
    // {"user":{"id":"u1","guest":true}} gives Identity("u1", guest=true).
    private fun identity(reply: AppDeviceReply): Identity {
        if (reply.status != 200 || !reply.body.has("user")) return Identity(null, known = false)
        if (reply.body.isNull("user")) return Identity(null)
        val user = reply.body.optJSONObject("user") ?: return Identity(null, known = false)
        val id = user.optString("id", "")
        return if (validUser(id)) Identity(id, user.optBoolean("guest", false))
        else Identity(null, known = false)
    }

    private suspend fun readStore() = withContext(Dispatchers.IO) {
        synchronized(stateLock) { store.read() }
    }

    // Compare-and-clear: a credential written by someone else since `expected` was read is left in
    // place.
    private suspend fun removeStored(expected: AppDeviceCredential?) {
        withContext(Dispatchers.IO) {
            synchronized(stateLock) { if (store.read() == expected) store.clear() }
        }
    }

    // For "a=1; session=xyz" this returns "session=xyz". A bare "session=" is 8 characters long
    // and yields null.
    private fun sessionCookie(value: String): String? = value.split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("session=") && it.length > 8 }

    private class LogoutAttempt(
        val epoch: Long,
        val cookie: String,
        val saved: AppDeviceCredential?,
        val expires: Long
    )

    // Callers hold stateLock.
    private fun pruneAttempts() {
        val current = now()
        logoutAttempts.entries.removeAll { it.value.expires <= current }
    }

    // Snapshots the credential and cookie, then bumps the generation so running syncs and
    // enrolments stop. It throws IllegalStateException when 8 unexpired attempts already exist.
    fun prepareLogout(): String = synchronized(stateLock) {
        pruneAttempts()
        if (logoutAttempts.size >= 8) {
            error("Завершение выхода уже выполняется.")
        }
        val saved = store.read()
        val cookie = cookies.read()
        val epoch = generation.incrementAndGet()
        nextMaintenance = 0L
        val attempt = UUID.randomUUID().toString()
        logoutAttempts[attempt] = LogoutAttempt(epoch, cookie, saved, now() + 120_000)
        attempt
    }

    fun cancelLogout(attempt: String): Boolean = synchronized(stateLock) {
        logoutAttempts.remove(attempt) != null
    }

    // Push stays off until a later synchronize verifies the new account. Pending logouts are
    // dropped because their epoch no longer matches.
    fun loginCompleted() {
        synchronized(stateLock) {
            pushReady = false
            generation.incrementAndGet()
            logoutAttempts.clear()
            nextMaintenance = 0L
        }
    }

    // Commits only if the generation and stored credential are unchanged since prepareLogout. The
    // cookie must also be unchanged or no longer hold a non-empty session. The store is then
    // cleared and the saved credential revoked in the background.
    fun completeLogout(attempt: String): Boolean {
        val saved = synchronized(stateLock) {
            pruneAttempts()
            val pending = logoutAttempts.remove(attempt) ?: return false
            val currentCookie = cookies.read()
            if (pending.epoch != generation.get() || store.read() != pending.saved ||
                currentCookie != pending.cookie && sessionCookie(currentCookie) != null
            ) return false
            generation.incrementAndGet()
            store.clear()
            // Reads the store back to confirm the clear took effect; error throws
            // IllegalStateException.
            if (store.read() != null) error("Не удалось сохранить состояние входа.")
            logoutAttempts.clear()
            pending.saved
        }
        // The counter is incremented before the check, so at most 4 revokes run. With 4 already
        // running, the increment gives 5, the else branch restores 4, and no revoke is launched.
        // The finally block undoes the count even if revoke fails.
        if (saved != null && cleanups.incrementAndGet() <= 4) cleanupScope.launch {
            try { revoke(saved) } finally { cleanups.decrementAndGet() }
        } else if (saved != null) cleanups.decrementAndGet()
        return true
    }

    // While a logout is pending, sync is refused if there is no session cookie or if the cookie
    // matches one captured at prepareLogout. A different session cookie means a new login, so
    // pending attempts are dropped and the generation is bumped.
    private fun syncEpoch(): Long? = synchronized(stateLock) {
        pruneAttempts()
        if (logoutAttempts.isNotEmpty()) {
            val cookie = cookies.read()
            if (sessionCookie(cookie) == null) return null
            if (logoutAttempts.values.any { it.cookie == cookie }) return null
            logoutAttempts.clear()
            generation.incrementAndGet()
        }
        generation.get()
    }

    // Best effort: the call is capped at 4 seconds and failures are ignored. Cancellation is
    // rethrown so the caller's cancellation still takes effect.
    private suspend fun revoke(value: AppDeviceCredential?) {
        value ?: return
        try {
            withTimeoutOrNull(4_000) {
                http.request("/api/auth/app-session/revoke", null, value.deviceToken)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) { }
    }

    // Checks before and after the request that the caller is still current and the cookie
    // unchanged, so a reply about an older session is discarded.
    private suspend fun validatedCurrent(
        cookie: String,
        current: () -> Boolean
    ): Identity? {
        if (!current() || cookies.read() != cookie) return null
        val reply = http.request("/api/me", cookie)
        if (!current() || cookies.read() != cookie) return null
        val identity = identity(reply)
        return identity.takeIf { it.known }
    }

    /**
     * Binds a durable app token to an identity accepted by the server immediately before enrolment.
     */
    private suspend fun enrol(
        userId: String,
        saved: AppDeviceCredential?,
        current: () -> Boolean
    ) {
        // Captured before any network call, so the final write is refused if a login, logout or
        // clear happened during the requests.
        val enrolGeneration = generation.get()
        if (!current()) return
        val cookie = cookies.read()
        val initial = validatedCurrent(cookie, current) ?: return
        // Guests and other accounts are not enrolled.
        if (initial.guest || initial.id != userId) return
        val reply = http.request(
            "/api/auth/app-session/register",
            cookie,
            saved?.deviceToken
        )
        when {
            // Marks the feature unsupported, which makes later synchronize and maintain calls
            // return early.
            reply.status == 404 -> { unsupported = true; return }
            reply.status == 401 || reply.status == 403 -> {
                // Only a still-current caller may drop the credential.
                if (current()) removeStored(saved)
                return
            }
            reply.status != 200 -> return
        }
        val token = reply.body.optString("deviceToken", "")
        val replyUser = reply.body.optString("userId", "")
        // The token must be exactly 64 lowercase hex characters and issued for the same user.
        if (!validToken(token) || replyUser != userId) return
        val credential = AppDeviceCredential(token, replyUser)
        // The session is checked again after registration. If it changed, the new token is revoked
        // instead of stored.
        val verified = validatedCurrent(cookie, current)
        if (verified == null || verified.id != userId || verified.guest ||
            !current()
        ) {
            revoke(credential)
            return
        }
        try {
            val written = withContext(Dispatchers.IO) {
                synchronized(stateLock) {
                    if (generation.get() != enrolGeneration) false
                    else store.write(credential).let { true }
                }
            }
            // The credential is undone if the write was refused or the caller stopped being
            // current after writing.
            if (!written || !current()) {
                removeStored(credential)
                revoke(credential)
            }
        } catch (cause: CancellationException) {
            // NonCancellable lets the cleanup network call finish before the cancellation is
            // rethrown.
            withContext(NonCancellable) {
                removeStored(credential)
                revoke(credential)
            }
            throw cause
        }
    }

    // verified means the server's answer was conclusive and the store now agrees with it.
    // restoredUserId is set only when a stored credential restored the session.
    private data class SyncResult(
        val verified: Boolean = false,
        val restoredUserId: String? = null
    )

    private suspend fun synchronize(
        restoreMissing: Boolean,
        ownerCurrent: () -> Boolean
    ): SyncResult {
        /**
         * No epoch means a logout is still pending, and the result stays unverified.
         */
        val epoch = syncEpoch() ?: return SyncResult()
        var result = SyncResult()
        mutex.withLock {
            val current = { generation.get() == epoch && ownerCurrent() }
            if (!current() || unsupported) return@withLock
            // Push is turned off for the whole run and turned back on at the end only if the
            // result is verified.
            synchronized(stateLock) { if (generation.get() == epoch) pushReady = false }
            try {
            var saved = readStore()
            val requestCookie = cookies.read()
            val currentReply = http.request("/api/me", requestCookie)
            if (!current() || cookies.read() != requestCookie) return@withLock
            // The server rejects the session, so any stored credential is dropped without being
            // revoked.
            if (currentReply.status == 401 || currentReply.status == 403) {
                removeStored(saved)
                result = SyncResult(verified = true)
                return@withLock
            }
            val account = identity(currentReply)
            if (account.known) {
                if (account.guest) {
                    removeStored(saved)
                    revoke(saved)
                    result = SyncResult(verified = true)
                    return@withLock
                }
                if (account.id != null) {
                    // A credential for a different user is revoked, and the account then enrols
                    // afresh.
                    if (saved != null && saved.userId != account.id) {
                        removeStored(saved)
                        revoke(saved)
                        saved = null
                    }
                    if (!current()) return@withLock
                    if (saved != null) {
                        val reply = http.request(
                            "/api/auth/app-session/restore",
                            requestCookie,
                            saved.deviceToken
                        )
                        if (!current() || cookies.read() != requestCookie) return@withLock
                        // 404 marks the feature unsupported, 401/403 drop the credential, and 409
                        // drops and revokes it. 200 is checked against the account, and any other
                        // status leaves everything as it is.
                        when (reply.status) {
                            404 -> { unsupported = true; return@withLock }
                            401, 403 -> removeStored(saved)
                            409 -> { removeStored(saved); revoke(saved) }
                            200 -> {
                                val restored = identity(reply)
                                if (restored.id != account.id || restored.guest) {
                                    removeStored(saved)
                                    revoke(saved)
                                } else if (reply.cookies.isEmpty() ||
                                    cookies.apply(reply.cookies) {
                                        current() && cookies.read() == requestCookie
                                    }
                                ) {
                                    // A result is reported only if the reply had no cookies or the
                                    // guarded apply succeeded.
                                    if (current()) result = SyncResult(true, restored.id)
                                }
                                return@withLock
                            }
                            else -> return@withLock
                        }
                    }
                    // No usable credential is left for this account, so register a new one.
                    enrol(account.id, null, current)
                    // Verified only if enrolment actually stored a credential for this account.
                    if (current() && readStore()?.userId == account.id) {
                        result = SyncResult(verified = true)
                    }
                    return@withLock
                }
            }
            // Reached when there is no user or the reply was not understood. For example, sync
            // (restoreMissing=false) with nothing saved is verified, while with a saved credential
            // it is not.
            if (!restoreMissing || saved == null) {
                if (saved == null) result = SyncResult(verified = true)
                return@withLock
            }
            val reply = http.request(
                "/api/auth/app-session/restore",
                requestCookie,
                saved.deviceToken
            )
            if (!current() || cookies.read() != requestCookie) return@withLock
            when (reply.status) {
                200 -> {
                    val restored = identity(reply)
                    if (restored.id != saved.userId || restored.guest) {
                        removeStored(saved)
                        revoke(saved)
                    } else if (reply.cookies.isNotEmpty()) {
                        if (!cookies.apply(reply.cookies) {
                                current() && cookies.read() == requestCookie
                            }
                        ) return@withLock
                        val refreshedCookie = cookies.read()
                        val refreshed = http.request("/api/me", refreshedCookie)
                        if (!current() || cookies.read() != refreshedCookie) return@withLock
                        if (refreshed.status == 401 || refreshed.status == 403) {
                            removeStored(saved)
                            return@withLock
                        }
                        val confirmed = identity(refreshed)
                        if (confirmed.known) {
                            if (confirmed.id != saved.userId || confirmed.guest) removeStored(saved)
                            else result = SyncResult(true, saved.userId)
                        }
                    }
                }
                // Rejected credentials are dropped without a revoke call, and the run counts as
                // verified.
                401, 403, 409 -> {
                    removeStored(saved)
                    result = SyncResult(verified = true)
                }
                404 -> unsupported = true
            }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) { }
        }
        /**
         * Push is re-enabled only if no generation change happened during the run.
         */
        if (result.verified && ownerCurrent()) synchronized(stateLock) {
            if (generation.get() == epoch) pushReady = true
        }
        return result
    }

    // prepare also tries to restore a session when the server reports no user; sync only
    // reconciles.
    suspend fun prepare(current: () -> Boolean = { true }) {
        synchronize(restoreMissing = true, ownerCurrent = current)
    }

    suspend fun sync(current: () -> Boolean = { true }) {
        synchronize(restoreMissing = false, ownerCurrent = current)
    }

    internal fun maintenanceDue(): Boolean = synchronized(stateLock) {
        !unsupported && !maintenancePending && now() >= nextMaintenance
    }

    // The slot is claimed under the lock, and the deadline is first set to 60 seconds so a failed
    // run retries soon. A verified run extends it to 6 hours. maintenancePending stops concurrent
    // runs.
    suspend fun maintain(current: () -> Boolean = { true }): String? {
        val epoch = synchronized(stateLock) {
            if (unsupported || maintenancePending || now() < nextMaintenance) return null
            maintenancePending = true
            nextMaintenance = now() + MAINTENANCE_RETRY
            generation.get()
        }
        try {
            val result = synchronize(restoreMissing = true, ownerCurrent = current)
            // After a login, logout or clear, the deadline is not extended, because those paths
            // reset it to 0.
            if (generation.get() != epoch || !current()) return null
            if (result.verified) synchronized(stateLock) {
                if (generation.get() == epoch) {
                    nextMaintenance = now() + MAINTENANCE_INTERVAL
                }
            }
            return result.restoredUserId
        } finally {
            synchronized(stateLock) { maintenancePending = false }
        }
    }

    // The generation is bumped and the store cleared before waiting on the mutex, so any running
    // synchronize sees itself stale. The revoke then runs after it.
    suspend fun clear() {
        val saved = synchronized(stateLock) {
            generation.incrementAndGet()
            logoutAttempts.clear()
            nextMaintenance = 0L
            store.read().also { store.clear() }
        }
        mutex.withLock { revoke(saved) }
    }

    companion object {
        /**
         * 6 hours, which is 21,600,000 milliseconds.
         */
        const val MAINTENANCE_INTERVAL = 6L * 60L * 60L * 1_000L
        const val MAINTENANCE_RETRY = 60_000L

        /**
         * 1 to 128 characters, no leading or trailing whitespace, and no control characters.
         */
        internal fun validUser(value: String) =
            value.length in 1..128 && value.trim() == value &&
                value.none { it.isISOControl() }

        internal fun validToken(value: String) =
            Regex("[a-f0-9]{64}").matches(value)

        /**
         * One instance per process, created lazily by forApp under the companion's monitor. It
         * holds the application context rather than the caller's context.
         */
        private var shared: AppDeviceSession? = null

        @Synchronized
        fun forApp(context: Context): AppDeviceSession {
            return shared ?: AppDeviceSession(
                store = KeystoreAppDeviceStore(context.applicationContext),
                http = PlatformAppDeviceHttp(),
                cookies = WebViewAppDeviceCookies()
            ).also { shared = it }
        }
    }
}
