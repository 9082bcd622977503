/*
 * Holds an inbox message read from JSON, where kind defaults to announcement and action to none
 * when absent.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreMessage(
    val messageId: String, val title: String, val body: String, val kind: String,
    val imageUrl: String, val action: String, val target: String, val createdAt: String,
) {
    /**
     * An empty or unparseable createdAt yields 0, the epoch start.
     */
    val createdAtMillis: Long get() = parseIsoMillis(createdAt) ?: 0L
    companion object {
        /**
         * The arguments are positional, so they must stay in constructor order.
         */
        fun fromJson(json: JSONObject): StoreMessage = StoreMessage(
            json.optString("messageId"),
            json.optString("title"),
            json.optString("body"),
            json.optString("kind", "announcement"),
            json.optString("imageUrl"),
            json.optString("action", "none"),
            json.optString("target"),
            json.optString("createdAt"),
        )
    }
}
