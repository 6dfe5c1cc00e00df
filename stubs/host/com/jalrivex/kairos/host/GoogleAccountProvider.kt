// Stand-in for the Google account provider of Android's Credential Manager, which Robolectric
// lacks: for a GetSignInWithGoogleOption it answers a Google ID token credential of one device
// account, a three-part token whose payload carries the request's client id and nonce.
package com.jalrivex.kairos.host

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CredentialProviderFactory
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class GoogleAccountProvider : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            if (option == null) return@execute callback.onError(NoCredentialException("No Google account option"))
            // Unlike a real Google ID token, the payload has no exp claim.
            val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", option.serverClientId)
                .put("sub", ACCOUNT_ID).put("email", EMAIL).put("nonce", option.nonce)
                .put("iat", System.currentTimeMillis() / 1000)
            // The third part is random bytes, not an RS256 signature as in a real Google ID token,
            // so the token can't be verified against Google's keys.
            val token = listOf(JSONObject().put("alg", "RS256").toString().toByteArray(), payload.toString().toByteArray(),
                ByteArray(32).also(SecureRandom()::nextBytes)).joinToString(".") { encode(it) }
            callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(token).build()))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        const val EMAIL = "device.account@example.com"
        const val ACCOUNT_ID = "104200000000000000001"
    }
}

/**
 * Hands Credential Manager the Google account provider above.
 */
@Implements(CredentialProviderFactory::class)
class ShadowCredentialProviderFactory {
    @Implementation
    fun getBestAvailableProvider(shouldFallbackToPreU: Boolean): CredentialProvider = GoogleAccountProvider()
}
