package com.pelbevex.erp.core.network

/** HTTP failure whose message is passed through [humanHttpMessage]. */
class ApiException(val statusCode: Int, message: String) :
    RuntimeException(humanHttpMessage(statusCode, message))
