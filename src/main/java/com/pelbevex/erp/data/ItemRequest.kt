/*
 * Holds one employee's item request read from a JSON object. The companion's from builds it field
 * by field, parses nested entries with RequestItem.from, and open derives from status.
 */
package com.pelbevex.erp.data

import org.json.JSONObject

data class ItemRequest(
    val id: String,
    val at: String,
    val source: String,
    val employeeNo: String,
    val employeeName: String,
    val text: String,
    val status: String,
    val items: List<RequestItem>,
    val reply: String = "",
    val requisitionNo: String = "",
    val reviewedBy: String = "",
    val updatedAt: String = "",
) {
    /**
     * Only "new" and "reviewing" count as open, so any other status, including an empty one, is
     * treated as closed.
     */
    val open: Boolean get() = status == "new" || status == "reviewing"

    companion object {
        /**
         * Missing keys become empty strings and status defaults to "new", so a request without a
         * status is open. Entries in items that are not objects are skipped, and a missing array
         * gives an empty list.
         */
        fun from(o: JSONObject) = ItemRequest(
            id = o.optString("id"),
            at = o.optString("at"),
            source = o.optString("source"),
            employeeNo = o.optString("employeeNo"),
            employeeName = o.optString("employeeName"),
            text = o.optString("text"),
            status = o.optString("status", "new"),
            items = o.optJSONArray("items")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { RequestItem.from(it) }
            } ?: emptyList(),
            reply = o.optString("reply"),
            requisitionNo = o.optString("requisitionNo"),
            reviewedBy = o.optString("reviewedBy"),
            updatedAt = o.optString("updatedAt"),
        )
    }
}
