package com.jalrivex.kairos

/**
 * A room request that the service answered with an error status.
 */
class ApiFailure(val status: Int, message: String) : Exception(message)
