package com.jalrivex.kairos

/**
 * Sends one account request to the service, with the page's cookie and, where given, the device
 * token as a bearer.
 */
internal interface AppDeviceHttp {
    suspend fun request(path: String, cookie: String?, deviceToken: String? = null): AppDeviceReply
}
