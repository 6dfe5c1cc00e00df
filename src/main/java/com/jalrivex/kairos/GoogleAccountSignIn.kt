/*
 * Requests a Google ID token through Credential Manager and returns it as JSON tagged with the
 * flow id, or as a cancelled marker. signIn validates its inputs, builds the request through the
 * companion, then runs the provider call in an async job kept in pending so that cancel can stop
 * it. Only one sign-in may run at a time. clear cancels any pending job before asking the provider
 * to clear its state.
 */
package com.jalrivex.kairos

import android.content.Context
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal class GoogleAccountSignIn(
    context: Context,
    private val provider: GoogleCredentialProvider = AndroidGoogleCredentialProvider(context)
) {
    /**
     * Non-null only while a signIn call is awaiting its job, so the check below rejects a second,
     * overlapping call.
     */
    private var pending: Deferred<JSONObject>? = null
    /**
     * Flow id of the running sign-in, which cancel compares against.
     */
    private var flow: String? = null

    suspend fun signIn(clientId: String, nonce: String, flowId: String): JSONObject = coroutineScope {
        // flowId must be exactly 32 lowercase hex characters.
        require(flowId.matches(Regex("[a-f0-9]{32}"))) { "Начните вход через Google заново." }
        check(pending == null) { "Выбор Google-аккаунта уже открыт." }
        val request = request(clientId, nonce)
        flow = flowId
        val job = async {
            try {
                withTimeout(120_000) {
                    val credential = provider.get(request)
                    // Any other credential type fails this check, and the generic Exception
                    // handler below turns that into an error.
                    check(
                        credential is CustomCredential &&
                            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) { "Не удалось подтвердить вход Google." }
                    val data = GoogleIdTokenCredential.createFrom(credential.data)
                    val token = data.idToken
                    // The token must be at most 16,000 characters and split into exactly three
                    // dot-separated parts.
                    check(token.length <= 16_000 && token.split('.').size == 3) {
                        "Не удалось подтвердить вход Google."
                    }
                    JSONObject().put("credential", token).put("flow", flowId)
                }
            } catch (_: GetCredentialCancellationException) {
                JSONObject().put("cancelled", true).put("flow", flowId)
            } catch (_: NoCredentialException) {
                error("Google-аккаунт недоступен. Добавьте его в настройках Android или войдите по почте и паролю.")
            } catch (_: TimeoutCancellationException) {
                error("Время выбора аккаунта истекло. Нажмите «Продолжить с Google» ещё раз.")
            } catch (e: CancellationException) {
                throw e
            } catch (_: GetCredentialException) {
                error("Не удалось открыть вход Google. Проверьте интернет и обновление сервисов Google Play либо войдите по почте и паролю.")
            } catch (_: Exception) {
                error("Не удалось подтвердить вход Google. Попробуйте снова или войдите по почте и паролю.")
            }
        }
        pending = job
        // State is reset only if pending still holds this job.
        try { job.await() } finally { if (pending === job) { pending = null; flow = null } }
    }

    fun cancel(flowId: String? = null) {
        // A null id cancels whatever sign-in is pending, and a non-null id cancels only the
        // matching flow.
        if (flowId == null || flowId == flow) pending?.cancel()
    }

    suspend fun clear() {
        cancel()
        try {
            withTimeout(5_000) { provider.clear() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Credential-manager cleanup is best-effort.
        }
    }

    companion object {
        fun request(clientId: String, nonce: String): GetCredentialRequest {
            require(
                clientId.length <= 240 &&
                    clientId.matches(Regex("[0-9]+-[a-zA-Z0-9_-]+\\.apps\\.googleusercontent\\.com"))
            ) { "Не удалось начать вход Google." }
            // The nonce must be exactly 64 lowercase hex characters.
            require(nonce.matches(Regex("[a-f0-9]{64}"))) { "Начните вход через Google заново." }
            return GetCredentialRequest.Builder().addCredentialOption(
                GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build()
            ).build()
        }
    }
}
