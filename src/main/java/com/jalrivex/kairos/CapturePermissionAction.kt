/*
 * Lists four outcomes: granted, request, settings, or denied.
 */
package com.jalrivex.kairos

enum class CapturePermissionAction {
    GRANTED,
    REQUEST,
    SETTINGS,
    DENIED,
}
