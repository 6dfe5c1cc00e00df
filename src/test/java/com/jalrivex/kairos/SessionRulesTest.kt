/*
 * Tests the app device session against in-memory fakes. These are a credential store, a cookie jar
 * whose apply only writes when the session is still current, and an HTTP stub that logs each path
 * with its device token and answers through the answer lambda. A controllable clock and an
 * unconfined scope let launched work run in place. The tests cover prepared logouts and their
 * limits, sync revoking or replacing credentials to match the signed-in account, maintenance
 * stopping for good, and the keystore file refusing tampered or malformed data.
 */
package com.jalrivex.kairos

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * Tokens are 64 lowercase hex characters.
     */
    private val alice = AppDeviceCredential("a".repeat(64), "alice")
    private val bob = AppDeviceCredential("b".repeat(64), "bob")
    /**
     * The session reads time in milliseconds from this.
     */
    private var clock = 0L
    private val store = object : AppDeviceStore {
        var value: AppDeviceCredential? = null
        override fun read() = value
        override fun write(value: AppDeviceCredential) { this.value = value }
        override fun clear() { value = null }
    }
    private val cookies = object : AppDeviceCookies {
        // Stands for the page's session cookie; changing it simulates signing in or out.
        var value = "session=1"
        override fun read() = value
        // Keeps only the name=value part of the one cookie, and only when the session is still
        // current.
        override suspend fun apply(values: List<String>, current: () -> Boolean) =
            current().also { if (it) value = values.single().substringBefore(';') }
    }
    private val requests = mutableListOf<String>()
    /**
     * Each test sets answer per path; the default is a 500.
     */
    private var answer: (String) -> AppDeviceReply = { AppDeviceReply(500, JSONObject(), emptyList()) }
    private val session = AppDeviceSession(store, object : AppDeviceHttp {
        override suspend fun request(path: String, cookie: String?, deviceToken: String?) =
            answer(path).also { requests += "$path ${deviceToken.orEmpty()}".trim() }
    }, cookies, CoroutineScope(Dispatchers.Unconfined), { clock })

    /**
     * Builds a /api/me style reply. A null id gives a JSON null user.
     */
    private fun user(id: String?, guest: Boolean = false) = AppDeviceReply(200,
        JSONObject().put("user", id?.let { JSONObject().put("id", it).put("guest", guest) } ?: JSONObject.NULL), emptyList())

    @Test
    fun logoutCompletesOnlyForItsOwnSignedOutSession() {
        store.value = alice
        // Prepared at clock 0, so it is stale by 120_001 ms.
        val stale = session.prepareLogout()
        clock = 120_001
        assertFalse(session.completeLogout(stale))
        val attempt = session.prepareLogout()
        // While a logout is pending, no push identity is given out.
        assertNull(session.pushIdentity())
        cookies.value = "session=2" // someone signed in meanwhile
        assertFalse(session.completeLogout(attempt))
        // The credential survives the refused logout.
        assertEquals(alice, store.value)
        val next = session.prepareLogout()
        cookies.value = "theme=dark" // the page signed out
        assertTrue(session.completeLogout(next))
        assertNull(store.value)
        // The revoke is sent once, with alice's token.
        assertEquals(listOf("/api/auth/app-session/revoke ${alice.deviceToken}"), requests)
        val pending = (1..8).map { session.prepareLogout() }
        // Eight logouts can be pending at once, and a ninth throws.
        assertTrue(runCatching { session.prepareLogout() }.isFailure)
        assertTrue(session.cancelLogout(pending[0]))
        // Cancelling one frees a slot.
        session.prepareLogout()
    }

    @Test
    fun syncDropsCredentialsThatNoLongerFitTheSignedInAccount() = runBlocking {
        store.value = alice
        // A 401 from the service clears the stored credential.
        answer = { AppDeviceReply(401, JSONObject(), emptyList()) }
        session.sync()
        assertNull(store.value)

        store.value = alice
        // A guest user clears and revokes alice's credential.
        answer = { user("guest-1", guest = true) }
        session.sync()
        assertNull(store.value)
        assertTrue("/api/auth/app-session/revoke ${alice.deviceToken}" in requests)

        // Another user's credential is revoked, and one for the cookie's user is registered.
        store.value = bob
        // /api/me says alice, and registration returns alice's token.
        answer = { path -> if (path == "/api/me") user("alice")
            else AppDeviceReply(200, JSONObject().put("deviceToken", alice.deviceToken).put("userId", "alice"), emptyList()) }
        session.sync()
        assertEquals(alice, store.value)
        assertTrue("/api/auth/app-session/revoke ${bob.deviceToken}" in requests)
        val identity = session.pushIdentity()!!
        // The identity is valid while the credential it came from is stored.
        assertTrue(session.withPushIdentity(identity) {})

        // The service says the token now belongs to someone else.
        answer = { path -> if (path == "/api/me") user("alice") else AppDeviceReply(409, JSONObject(), emptyList()) }
        session.sync()
        assertNull(store.value)
        // After the 409 clears the credential, the old identity is refused.
        assertFalse(session.withPushIdentity(identity) {})

        // A service without app sessions stops maintenance for good.
        store.value = alice
        answer = { path -> if (path == "/api/me") user(null) else AppDeviceReply(404, JSONObject(), emptyList()) }
        // A user of null plus a 404 on app sessions ends maintenance.
        assertTrue(session.maintenanceDue())
        session.maintain()
        assertFalse(session.maintenanceDue())
    }

    @Test
    fun keystoreFileRejectsAnyChange() {
        val context = RuntimeEnvironment.getApplication()
        val keystore = KeystoreAppDeviceStore(context)
        keystore.write(alice)
        assertEquals(alice, keystore.read())
        val file = File(context.noBackupFilesDir, KeystoreAppDeviceStore.FILE_NAME)
        val bytes = file.readBytes()
        // Three damaged copies: truncated by one byte, one byte near the end changed, and the
        // first byte zeroed.
        listOf(bytes.copyOf(bytes.size - 1), bytes.clone().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() },
            bytes.clone().also { it[0] = 0 }).forEach { damaged ->
            file.writeBytes(damaged)
            assertNull(keystore.read())
            // Each damaged copy reads as null, and the file is deleted.
            assertFalse(file.exists())
        }
        // Writing an uppercase token fails, and so does a user id with a leading space.
        assertTrue(runCatching { keystore.write(alice.copy(deviceToken = "A".repeat(64))) }.isFailure)
        assertTrue(runCatching { keystore.write(alice.copy(userId = " alice")) }.isFailure)
    }
}
