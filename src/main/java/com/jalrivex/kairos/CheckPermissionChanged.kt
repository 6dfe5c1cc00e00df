/*
 * Throws an IllegalStateException with a retry message when the permission callback, called with
 * true, returns true.
 */
package com.jalrivex.kairos

private suspend fun checkPermissionChanged(permission: suspend (Boolean) -> Boolean) {
    check(!permission(true)) { "Разрешение изменилось. Нажмите микрофон ещё раз." }
}
