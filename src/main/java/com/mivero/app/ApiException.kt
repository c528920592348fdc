package com.mivero.app

/**
 * errorType is the backend's machine-readable reason, when it sent one.
 */
class ApiException(message: String, val errorType: String?) : Exception(message)
