/*
 * Result of checking picture-in-picture support and the app-op permission for this app.
 */
package com.jalrivex.kairos

enum class MiniWindowAccess { UNSUPPORTED, ALLOWED, DENIED, UNKNOWN }
