/*
 * Holds a change request tied to a task, with its day and cost impact and its decision fields, and
 * converts it to and from org.json objects using matching keys.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** طلب تعديل (PCR). */
data class PmChange(
    val id: String,
    val title: String,
    val desc: String,
    val task: String,      // المهمة المرتبطة
    val days: Int,
    val cost: Double,
    val status: String = "pending",
    val by: String = "",
    val at: String = "",
    val decidedBy: String = "",
    val decidedAt: String = "",
    val impact: String = "",
) {
    /**
     * Writes every field under the same key that from reads, so calling toJson and then from
     * round-trips the value.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("desc", desc).put("task", task)
        .put("days", days).put("cost", cost).put("status", status).put("by", by).put("at", at)
        .put("decidedBy", decidedBy).put("decidedAt", decidedAt).put("impact", impact)
    companion object {
        // Missing keys fall back to empty strings, zero days and cost, and pending status.
        fun from(o: JSONObject): PmChange = PmChange(
            id = o.optString("id"), title = o.optString("title"), desc = o.optString("desc"),
            task = o.optString("task"), days = o.optInt("days", 0), cost = o.optDouble("cost", 0.0),
            status = o.optString("status", "pending"), by = o.optString("by"), at = o.optString("at"),
            decidedBy = o.optString("decidedBy"), decidedAt = o.optString("decidedAt"),
            impact = o.optString("impact"),
        )
    }
}
