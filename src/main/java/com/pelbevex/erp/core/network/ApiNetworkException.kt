/*
 * Wraps a lower-level network failure as an IOException and keeps its cause.
 */
package com.pelbevex.erp.core.network

import java.io.IOException

class ApiNetworkException(message: String, cause: Throwable) : IOException(message, cause)
