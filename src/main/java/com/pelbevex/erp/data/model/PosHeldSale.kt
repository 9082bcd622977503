/*
 * Represents a held PoS bill and flattens it into one field object, where the whole line list is
 * carried as a single JSON-array string under linesJson. toFields and fromFields are inverses, and
 * each line goes through PosHeldLine's own JSON conversion.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A held (on-hold) PoS bill. The line list is stored as a JSON string in
 * `linesJson`.
 */
data class PosHeldSale(
    val holdNo: String,
    val heldAt: String,
    val customerCode: String,
    val customerName: String,
    val cashier: String,
    val branch: String,
    val note: String,
    val lines: List<PosHeldLine>,
) {
    @Throws(JSONException::class)
    fun toFields(): JSONObject {
        // Lines are appended in list order, so fromFields rebuilds them in the same order.
        val arr = JSONArray().apply { lines.forEach { put(it.toJson()) } }
        return JSONObject()
            .put("holdNo", holdNo)
            .put("heldAt", heldAt)
            .put("customerCode", customerCode)
            .put("customerName", customerName)
            .put("cashier", cashier)
            .put("branch", branch)
            .put("note", note)
            .put("linesJson", arr.toString())
    }

    companion object {
        /**
         * Missing scalar keys become empty strings, and a missing linesJson defaults to "[]",
         * giving no lines. An array element that is not an object still throws JSONException from
         * getJSONObject.
         */
        @Throws(JSONException::class)
        fun fromFields(fields: JSONObject): PosHeldSale {
            // An unparsable linesJson yields an empty line list
            val arr = runCatching { JSONArray(fields.optString("linesJson", "[]")) }
                .getOrElse { JSONArray() }
            // Example: a linesJson of [{"productCode":"A","quantity":2}] yields one line with
            // quantity 2.0, unitPrice and discount 0.0 and an empty unit.
            return PosHeldSale(
                holdNo = fields.optString("holdNo"),
                heldAt = fields.optString("heldAt"),
                customerCode = fields.optString("customerCode"),
                customerName = fields.optString("customerName"),
                cashier = fields.optString("cashier"),
                branch = fields.optString("branch"),
                note = fields.optString("note"),
                lines = (0 until arr.length()).map { PosHeldLine.fromJson(arr.getJSONObject(it)) },
            )
        }
    }
}
