/*
 * Signals an endpoint problem as an IOException carrying only a message.
 */
package com.pelbevex.erp.core.network

import java.io.IOException

class ApiEndpointException(message: String) : IOException(message)
