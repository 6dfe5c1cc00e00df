package com.jalrivex.kairos

/**
 * Queries permission with false, where checkPermissionChanged passes true.
 */
private suspend fun promptedPermission(permission: suspend (Boolean) -> Boolean): Boolean =
    permission(false)
