/*
 * Builds an AiResponse from a JSON object from the AI backend. Every field is read leniently, so a
 * missing key yields an empty string, an empty list, a default or null instead of throwing.
 */
package com.pelbevex.erp.ai

import org.json.JSONArray
import org.json.JSONObject

data class AiResponse(
    val conversationId: String,
    val message: String,
    val provider: String,
    val model: String,
    val tools: List<String>,
    val privateRoute: Boolean,
    val requiresApproval: Boolean,
    val suggestedActions: List<String>,
    val navigationRoute: String? = null,
    val sources: List<AiSource> = emptyList(),
    val card: AiLiveCard? = null
) {
    companion object {
        /**
         * Missing flags default differently: privateRoute reads as true, requiresApproval as
         * false. Optional strings treat both blank text and the literal "null" as absent, because
         * optString renders a JSON null that way.
         */
        fun fromJson(j: JSONObject): AiResponse {
            val card = AiLiveCard.fromJson(j.optJSONObject("card"))
            return AiResponse(
                conversationId = j.optString("conversationId"),
                message = j.optString("message"),
                provider = j.optString("provider"),
                model = j.optString("model"),
                tools = j.optJSONArray("tools")?.let { arr -> List(arr.length()) { arr.optString(it) } }.orEmpty(),
                privateRoute = j.optBoolean("privateRoute", true),
                requiresApproval = j.optBoolean("requiresApproval"),
                suggestedActions = j.optJSONArray("suggestedActions")?.let { arr -> List(arr.length()) { arr.optString(it) } }.orEmpty(),
                navigationRoute = j.optString("navigationRoute").takeIf { it.isNotBlank() && it != "null" },
                sources = j.optJSONArray("sources")?.let { arr ->
                    List(arr.length()) { idx ->
                        val o = arr.optJSONObject(idx) ?: JSONObject()
                        // A non-object entry becomes an empty JSONObject, whose blank id and title
                        // make the filter drop it. A missing title falls back to the id, and a
                        // missing score (NaN from optDouble) is stored as null.
                        AiSource(
                            id = o.optString("id"),
                            title = o.optString("title").ifBlank { o.optString("id") },
                            sourceType = o.optString("sourceType"),
                            sourceRef = o.optString("sourceRef").takeIf { it.isNotBlank() && it != "null" },
                            module = o.optString("module").takeIf { it.isNotBlank() && it != "null" },
                            score = o.optDouble("score").takeIf { !it.isNaN() }
                        )
                    }.filter { it.id.isNotBlank() || it.title.isNotBlank() }
                }.orEmpty(),
                card = card
            )
        }
    }
}
