package com.jalrivex.kairos

/**
 * The page's cookies for the service origin. apply stores Set-Cookie values while current() holds.
 */
internal interface AppDeviceCookies {
    fun read(): String
    suspend fun apply(values: List<String>, current: () -> Boolean): Boolean
}
