/*
 * Builds a support-ticket record from a JSON object so that every property ends up as a non-null
 * string.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreSupportTicket(
    val ticketId: String,
    val kind: String,
    val orderNo: String,
    val message: String,
    val status: String,
    val reply: String,
    val createdAt: String,
    val repliedAt: String
) {
    companion object {
        fun fromJson(json: JSONObject): StoreSupportTicket {
            // Absent keys read as empty strings, except kind, which defaults to "problem", and
            // status, which defaults to "new"; a repliedAt that reads as the text "null" is stored
            // as empty.
            return StoreSupportTicket(
                ticketId = json.optString("ticketId"),
                kind = json.optString("kind", "problem"),
                orderNo = json.optString("orderNo"),
                message = json.optString("message"),
                status = json.optString("status", "new"),
                reply = json.optString("reply"),
                createdAt = json.optString("createdAt"),
                repliedAt = json.optString("repliedAt").let { if (it == "null") null else it } ?: ""
            )
        }
    }
}
