/*
 * Suspending contract that resolves a GetCredentialRequest to a Credential and offers a clear
 * call.
 */
package com.jalrivex.kairos

import androidx.credentials.Credential
import androidx.credentials.GetCredentialRequest

internal interface GoogleCredentialProvider {
    suspend fun get(request: GetCredentialRequest): Credential

    suspend fun clear()
}
