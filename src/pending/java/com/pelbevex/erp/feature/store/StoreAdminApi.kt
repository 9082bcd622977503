/*
 * Prefixes every request to the shared API client with one tenant's storefront path, and returns
 * only the parsed JSON body.
 */
package com.pelbevex.erp.feature.store

import com.pelbevex.erp.core.AppGraph
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/** API tenant-scoped لطبقة تخصيص المتجر داخل واجهة الإدارة. */
private class StoreAdminApi(private val graph: AppGraph, tenant: String) {
    /**
     * URL-encoding escapes any slash or reserved character in the tenant, so it stays a single
     * path segment.
     */
    private val base = "/api/v1/storefront/tenant/" + URLEncoder.encode(tenant, StandardCharsets.UTF_8.name())
    suspend fun array(path: String): JSONArray = graph.apiClient.getArray("$base$path").body
    suspend fun obj(path: String): JSONObject = graph.apiClient.get("$base$path").body
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        graph.apiClient.post("$base$path", body).body
}
