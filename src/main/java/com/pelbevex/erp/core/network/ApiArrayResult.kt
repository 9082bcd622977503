/*
 * Pairs an HTTP status code with a JSON array response body.
 */
package com.pelbevex.erp.core.network

import org.json.JSONArray

data class ApiArrayResult(val status: Int, val body: JSONArray)
