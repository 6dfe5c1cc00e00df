/*
 * Builds and checks picture-in-picture exit URIs made from a per-instance random nonce, an epoch
 * and a 32-character hex host nonce. matches accepts only a URI from an instance with the same
 * service nonce and for the same epoch.
 */
package com.jalrivex.kairos

import android.net.Uri
import java.util.UUID

class PipExitScope(
    private val serviceNonce: String = UUID.randomUUID().toString().replace("-", ""),
) {
    private fun prefix(epoch: Int) =
        "jalrivex-call://pip-exit/$serviceNonce/$epoch/"

    fun data(epoch: Int, hostNonce: String): Uri {
        require(epoch >= 0 && hostNonce.matches(Regex("[a-f0-9]{32}")))
        return Uri.parse(prefix(epoch) + hostNonce)
    }

    fun matches(data: Uri?, epoch: Int): Boolean {
        if (data == null || epoch < 0) return false
        val value = data.toString()
        val prefix = prefix(epoch)
        // The exact length check means nothing may follow the host nonce, and uppercase hex is
        // rejected.
        return value.length == prefix.length + 32 &&
            value.startsWith(prefix) &&
            value.removePrefix(prefix).matches(Regex("[a-f0-9]{32}"))
    }
}
