/*
 * Represents a support ticket and builds it from a JSON object whose keys match the property
 * names.
 */
package com.pelbevex.erp.feature.support

import org.json.JSONObject

/** تذكرة دعم — نوعها ورسالتها وحالتها والرد عليها. */
internal data class CompanyTicket(
    val ticketId: String,
    val kind: String,
    val message: String,
    val status: String,
    val reply: String,
    val createdAt: String,
) {
    companion object {
        /**
         * Missing keys never throw. A missing kind becomes problem and a missing status becomes
         * new, while other missing fields default to empty strings.
         */
        fun fromJson(json: JSONObject) = CompanyTicket(
            ticketId = json.optString("ticketId"),
            kind = json.optString("kind", "problem"),
            message = json.optString("message"),
            status = json.optString("status", "new"),
            reply = json.optString("reply"),
            createdAt = json.optString("createdAt"),
        )
    }
}
