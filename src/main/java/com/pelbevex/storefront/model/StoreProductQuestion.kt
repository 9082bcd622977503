/*
 * Parses one product question-and-answer entry from a JSON object, reading every field as text so
 * that missing keys become empty strings.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreProductQuestion(
    val questionId:  String,
    val displayName: String,
    val question:    String,
    val answer:      String,
    val askedAt:     String,
    val answeredAt:  String,
) {
    companion object {
        /**
         * Blank names get a fixed fallback label, and an answeredAt that arrives as the text
         * "null" becomes empty, so an explicit JSON null and an absent key look the same.
         */
        fun fromJson(json: JSONObject) = StoreProductQuestion(
            questionId  = json.optString("questionId"),
            displayName = json.optString("displayName").ifBlank { "عميل" },
            question    = json.optString("question"),
            answer      = json.optString("answer"),
            askedAt     = json.optString("askedAt"),
            answeredAt  = json.optString("answeredAt").let { if (it == "null") "" else it },
        )
    }
}
