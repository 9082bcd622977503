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
internal class StoreAdminApi(private val graph: AppGraph, tenant: String) {
    /**
     * URL-encoding escapes any slash or reserved character in the tenant, so it stays a single
     * path segment.
     */
    private val base = "/api/v1/storefront/tenant/" + URLEncoder.encode(tenant, StandardCharsets.UTF_8.name())
    suspend fun array(path: String): JSONArray = graph.apiClient.getArray("$base$path").body
    suspend fun obj(path: String): JSONObject = graph.apiClient.get("$base$path").body
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        graph.apiClient.post("$base$path", body).body
    suspend fun put(path: String, body: JSONObject): JSONObject = graph.apiClient.put("$base$path", body).body
    suspend fun delete(path: String) {
        graph.apiClient.delete("$base$path")
    }

    /** A body that names a dealId updates that deal; any other body creates a new one. */
    suspend fun saveDeal(body: JSONObject): JSONObject {
        val id = body.optString("dealId")
        return if (id.isBlank()) post("/lightning-deals", body) else put("/lightning-deals/${enc(id)}", body)
    }

    /** Switches a lightning deal off ("stop") or back on. */
    suspend fun updateOrderLines(dealId: String, action: String): JSONObject =
        put("/lightning-deals/${enc(dealId)}", JSONObject().put("active", action != "stop"))

    suspend fun sendMessage(message: JSONObject): JSONObject = post("/messages", message)

    suspend fun deleteMessage(message: JSONObject) = delete("/messages/${enc(message.str("messageId"))}")

    /** Sends the given fields (e.g. the answer) for one question. */
    suspend fun updateQuestion(id: String, fields: Map<String, String>): JSONObject =
        post("/questions/${enc(id)}", JSONObject(fields))

    suspend fun deleteQuestion(id: String) = delete("/questions/${enc(id)}")

    /** Asks the server for a fresh code for the shopper; returns the WhatsApp text that carries it. */
    suspend fun requestShopperVerification(shopper: StoreShopper): String =
        post("/customers/${enc(shopper.id)}/verification").str("message")
}
