/*
 * Sends course requests through the shared app API client, prefixing each path with
 * /api/v1/courses and returning only the response body as JSON.
 */
package com.pelbevex.erp.feature.courses

import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

internal class CoursesApi(private val graph: AppGraph) {
    // Resolved server base URL without a trailing slash; empty if resolution fails.
    suspend fun base(): String = runCatching {
        graph.apiEndpointResolver.resolveForRequest(graph.settings.baseUrl())
    }.getOrDefault("").trimEnd('/')

    /**
     * The path is appended as is, so get("/42") requests /api/v1/courses/42.
     */
    suspend fun get(path: String): JSONObject = graph.apiClient.get("/api/v1/courses$path").body
    /**
     * An empty JSON object is sent when no body is given.
     */
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        graph.apiClient.post("/api/v1/courses$path", body).body
    suspend fun put(path: String, body: JSONObject): JSONObject =
        graph.apiClient.put("/api/v1/courses$path", body).body
}
