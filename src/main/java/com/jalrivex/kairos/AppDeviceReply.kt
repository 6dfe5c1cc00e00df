package com.jalrivex.kairos

import org.json.JSONObject

/**
 * Status, JSON body (empty when the body was not an object) and Set-Cookie values of one reply.
 */
internal data class AppDeviceReply(
    val status: Int,
    val body: JSONObject,
    val cookies: List<String>,
)
