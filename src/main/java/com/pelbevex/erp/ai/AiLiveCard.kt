/*
 * Turns a JSON object into a display card, filling defaults for missing fields and rejecting input
 * that has no usable title.
 */
package com.pelbevex.erp.ai

import org.json.JSONObject

data class AiLiveCard(
    val kind: String,
    val title: String,
    val value: String?,
    val unit: String?,
    val subtitle: String?,
    val rows: List<AiLiveCardRow>,
    val route: String?,
    val tone: String,
) {
    companion object {
        fun fromJson(j: JSONObject?): AiLiveCard? {
            if (j == null) return null
            // Blank values and the literal "null" count as missing.
            fun text(key: String): String? = j.optString(key).takeIf { it.isNotBlank() && it != "null" }
            // A null object or a blank, missing or "null" title yields null, so no card is shown.
            val title = text("title") ?: return null
            val rows = j.optJSONArray("rows")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val row = arr.optJSONObject(i) ?: JSONObject()
                    AiLiveCardRow(row.optString("label"), row.optString("value"))
                }
            }?.filter { it.label.isNotBlank() }.orEmpty()
            // Keeps at most the first eight labelled rows; kind falls back to metric and tone to
            // neutral.
            return AiLiveCard(
                kind = text("kind") ?: "metric",
                title = title,
                value = text("value"),
                unit = text("unit"),
                subtitle = text("subtitle"),
                rows = rows.take(8),
                route = text("route"),
                tone = text("tone") ?: "neutral",
            )
        }
    }
}
