/*
 * Pairs an HTTP status code with a JSON object response body.
 */
package com.pelbevex.erp.core.network

import org.json.JSONObject

data class ApiResult(val status: Int, val body: JSONObject)
