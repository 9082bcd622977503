/*
 * Turns one ticket JSON object into an immutable record whose fields are all plain strings.
 */
package com.pelbevex.erp.feature.store

import org.json.JSONObject

/**
 * One customer support ticket about an order.
 */
internal data class SupportTicket(
    val ticketId: String,
    val kind: String,
    val orderNo: String,
    val message: String,
    val status: String,
    val reply: String,
    val customerName: String,
    val contact: String,
    val createdAt: String
) {
    companion object {
        /**
         * Missing keys read as empty strings through optString, except kind and status, which fall
         * back to "problem" and "new"; an object holding only ticketId yields kind "problem" and
         * status "new".
         */
        fun fromJson(json: JSONObject) = SupportTicket(
            ticketId = json.optString("ticketId"),
            kind = json.optString("kind", "problem"),
            orderNo = json.optString("orderNo"),
            message = json.optString("message"),
            status = json.optString("status", "new"),
            reply = json.optString("reply"),
            customerName = json.optString("customerName"),
            contact = json.optString("contact"),
            createdAt = json.optString("createdAt")
        )
    }
}
