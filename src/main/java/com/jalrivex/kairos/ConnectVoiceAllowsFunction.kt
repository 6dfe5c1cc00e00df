package com.jalrivex.kairos

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Exposes the receiver's allows(String) as a one-argument function; receiver must be
 * PersonalMediaBlocks.
 */
private class ConnectVoiceAllowsFunction(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, PersonalMediaBlocks::class.java, "allows", "allows(Ljava/lang/String;)Z", 0),
    Function1<String, Any?> {
    override fun invoke(host: String): Boolean = (receiver as PersonalMediaBlocks).allows(host)
}
