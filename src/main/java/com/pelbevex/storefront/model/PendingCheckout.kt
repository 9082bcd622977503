/*
 * Captures a checkout not yet sent for a store: customer details plus product code and quantity
 * pairs, serialized as JSON. toJson nests the checkout through CustomerCheckout.toJson and writes
 * each line as its own object. fromJson reverses this and tolerates missing or malformed parts
 * instead of throwing.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

data class PendingCheckout(
    val id: String,
    val storeSlug: String,
    val checkout: CustomerCheckout,
    val lines: List<Pair<String, Int>>,
    val createdAt: Long
) {
    fun toJson(): JSONObject {
        val linesJson = JSONArray()
        lines.forEach { (code, qty) ->
            linesJson.put(
                JSONObject()
                    .put("productCode", code)
                    .put("quantity", qty)
            )
        }
        return JSONObject()
            .put("id", id)
            .put("storeSlug", storeSlug)
            .put("checkout", checkout.toJson())
            .put("createdAt", createdAt)
            .put("lines", linesJson)
    }

    companion object {
        fun fromJson(json: JSONObject): PendingCheckout {
            // A missing lines array yields an empty list rather than a failure.
            val linesJson = json.optJSONArray("lines") ?: JSONArray()
            // A missing createdAt falls back to the current time in milliseconds.
            return PendingCheckout(
                id = json.optString("id"),
                storeSlug = json.optString("storeSlug"),
                checkout = CustomerCheckout.fromJson(json.optJSONObject("checkout") ?: JSONObject()),
                // Entries that are not objects or have no product code are dropped
                lines = (0 until linesJson.length()).mapNotNull {
                    val item = linesJson.optJSONObject(it) ?: return@mapNotNull null
                    // Quantity defaults to 1 when absent, and values below 1 are raised to 1, so 0
                    // or -3 both become 1; a missing productCode gives an empty string, which the
                    // filter below removes.
                    item.optString("productCode") to item.optInt("quantity", 1).coerceAtLeast(1)
                }.filter { it.first.isNotBlank() },
                createdAt = json.optLong("createdAt", System.currentTimeMillis())
            )
        }
    }
}
