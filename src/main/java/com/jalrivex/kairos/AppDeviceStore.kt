package com.jalrivex.kairos

/**
 * Keeps the one device credential of this app; read gives null when none is stored.
 */
internal interface AppDeviceStore {
    fun read(): AppDeviceCredential?
    fun write(value: AppDeviceCredential)
    fun clear()
}
