package com.jalrivex.kairos

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest

/**
 * Asks Android's Credential Manager, with the signing-in activity as context, for the Google
 * account credential.
 */
internal class AndroidGoogleCredentialProvider(private val context: Context) : GoogleCredentialProvider {
    private val manager = CredentialManager.create(context)

    override suspend fun get(request: GetCredentialRequest): Credential =
        manager.getCredential(context, request).credential

    override suspend fun clear() {
        manager.clearCredentialState(ClearCredentialStateRequest())
    }
}
