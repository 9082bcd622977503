/*
 * Builds an immutable StoreGrantState from a grant-decision JSON object through the companion
 * factory `of`, filling defaults for absent keys instead of throwing.
 */
package com.pelbevex.erp.feature.platform

import org.json.JSONObject

/**
 * 권한 결정 JSON을 담는 그릇. allowed 는 값이 없으면 true 로 본다. reasons 는 각 항목의
 * message 중 비어 있지 않은 것만 모은다.
 */
internal data class StoreGrantState(
    val allowed: Boolean,
    val decided: Boolean,
    val configured: Boolean,
    val published: Boolean,
    val visible: Boolean,
    val reasons: List<String>,
    val changedBy: String,
    val changedAt: String,
) {
    companion object {
        /**
         * Missing decided, configured, published and visible flags read as false, and missing
         * changedBy or changedAt become empty strings.
         */
        fun of(json: JSONObject): StoreGrantState = StoreGrantState(
            allowed = json.optBoolean("allowed", true),
            decided = json.optBoolean("decided", false),
            configured = json.optBoolean("configured", false),
            published = json.optBoolean("published", false),
            visible = json.optBoolean("visible", false),
            reasons = buildList {
                // An absent or non-array "reasons" leaves the list empty.
                val arr = json.optJSONArray("reasons") ?: return@buildList
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped, so [{"message":"x"}, 5, {"message":" "}]
                    // yields ["x"].
                    val message = arr.optJSONObject(i)?.optString("message")
                    if (!message.isNullOrBlank()) add(message)
                }
            },
            changedBy = json.optString("changedBy"),
            changedAt = json.optString("changedAt"),
        )
    }
}
