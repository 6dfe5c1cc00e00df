package com.jalrivex.kairos

/**
 * A refused capture or recorder permission; code tells the page which case it is.
 */
class CapturePermissionFailure(val code: String, message: String) : Exception(message)
