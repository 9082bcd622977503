/*
 * Holds one risk-register entry, derives a score and band from its ratings, and maps to and from
 * JSON with short keys.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** A risk in the register. Probability and impact are rated 1 (low) – 5 (high). */
data class PmRisk(
    val id: String,
    val title: String,
    val probability: Int,
    val impact: Int,
    val owner: String,
    val response: String,
    val status: String,
) {
    /**
     * Probability 3 and impact 5 give 15, the top band.
     */
    val score: Int get() = probability * impact

    /** Band thresholds: ≥15 high, ≥8 medium, else low. */
    val level: String get() = when {
        score >= 15 -> "مرتفع"
        // Reached only below 15, so this covers scores 8 to 14.
        score >= 8  -> "متوسط"
        else        -> "منخفض"
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title)
        .put("p", probability).put("i", impact)
        .put("owner", owner).put("resp", response).put("status", status)

    companion object {
        // Missing ratings default to 3 and others clamp to 1–5, so 7 becomes 5.
        fun from(o: JSONObject) = PmRisk(
            id = o.optString("id"), title = o.optString("title"),
            probability = o.optInt("p", 3).coerceIn(1, 5),
            impact      = o.optInt("i", 3).coerceIn(1, 5),
            owner = o.optString("owner"), response = o.optString("resp"),
            status = o.optString("status", "open"),
        )
    }
}
