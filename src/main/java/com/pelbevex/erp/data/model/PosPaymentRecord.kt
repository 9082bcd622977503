/*
 * Converts a payment record to flat JSON fields and back, storing its splits as one serialized
 * JSON array string under splitsJson rather than as a nested array. Each split is written and read
 * through PosPaymentSplit.toJson and fromJson, so those two must agree. fromFields tolerates
 * absent keys by giving empty strings and zero amounts.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A payment record with its splits, convertible to and from flat JSON fields
 * (the splits are stored as a JSON string under "splitsJson").
 */
data class PosPaymentRecord(
    val paymentNo: String,
    val invoiceNo: String,
    val paidAt: String,
    val total: Double,
    val paid: Double,
    val remaining: Double,
    val status: String,
    val splits: List<PosPaymentSplit>
) {
    /**
     * The splits array is stored via toString, so splitsJson holds text that fromFields must parse
     * again.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("paymentNo", paymentNo)
        .put("invoiceNo", invoiceNo)
        .put("paidAt", paidAt)
        .put("total", total)
        .put("paid", paid)
        .put("remaining", remaining)
        .put("status", status)
        .put("splitsJson", JSONArray().also { arr -> splits.forEach { arr.put(it.toJson()) } }.toString())

    companion object {
        fun fromFields(fields: JSONObject): PosPaymentRecord {
            // Malformed split JSON falls back to no splits
            val splitsArr = runCatching {
                JSONArray(fields.optString("splitsJson", "[]"))
            }.getOrDefault(JSONArray())
            val splits = buildList {
                for (i in 0 until splitsArr.length()) {
                    // Only the array parse above is guarded; an element that is not an object
                    // makes getJSONObject throw out of fromFields.
                    add(PosPaymentSplit.fromJson(splitsArr.getJSONObject(i)))
                }
            }
            // The remaining amount is read as stored, not recomputed from total minus paid.
            return PosPaymentRecord(
                paymentNo = fields.optString("paymentNo"),
                invoiceNo = fields.optString("invoiceNo"),
                paidAt = fields.optString("paidAt"),
                total = fields.optDouble("total", 0.0),
                paid = fields.optDouble("paid", 0.0),
                remaining = fields.optDouble("remaining", 0.0),
                status = fields.optString("status"),
                splits = splits
            )
        }
    }
}
