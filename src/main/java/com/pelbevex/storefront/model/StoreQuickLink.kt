/*
 * Converts storefront quick links to and from JSON. fromJson also cleans up the input: it trims
 * text fields, lowercases action and categoryKey, limits action to a fixed set of values and fills
 * in defaults for missing keys. toJson writes the stored values out unchanged.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

/**
 * A storefront quick link. When [imageUrl] is blank, [label] is still
 * available for display.
 */
data class StoreQuickLink(
    val id: String,
    val label: String,
    val imageUrl: String,
    val action: String,
    val categoryKey: String,
    val targetUrl: String,
    val backgroundColor: String,
    val enabled: Boolean,
    val sortOrder: Int
) {
    /**
     * toJson writes every field under the same key that fromJson reads, so a round trip keeps the
     * values, though fromJson trims and normalizes them again.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("imageUrl", imageUrl)
        .put("action", action)
        .put("categoryKey", categoryKey)
        .put("targetUrl", targetUrl)
        .put("backgroundColor", backgroundColor)
        .put("enabled", enabled)
        .put("sortOrder", sortOrder)

    companion object {
        // Missing string keys become empty strings through optString, so no field is ever null. id
        // is the only text field that is not trimmed.
        fun fromJson(json: JSONObject): StoreQuickLink {
            val id = json.optString("id")
            val label = json.optString("label").trim()
            val imageUrl = json.optString("imageUrl").trim()
            // Unknown actions fall back to "deals".
            val action = json.optString("action", "deals").lowercase().let {
                // For example, "URL" is lowercased to "url" and kept, while "Home" becomes
                // "deals".
                when (it) {
                    "category", "url", "lists", "orders", "deals" -> it
                    else -> "deals"
                }
            }
            val categoryKey = json.optString("categoryKey").trim().lowercase()
            val targetUrl = json.optString("targetUrl").trim()
            val backgroundColor = json.optString("backgroundColor").trim()
            // enabled defaults to true and sortOrder defaults to 0 when the key is absent or
            // cannot be read as that type.
            val enabled = json.optBoolean("enabled", true)
            val sortOrder = json.optInt("sortOrder", 0)
            return StoreQuickLink(
                id = id,
                label = label,
                imageUrl = imageUrl,
                action = action,
                categoryKey = categoryKey,
                targetUrl = targetUrl,
                backgroundColor = backgroundColor,
                enabled = enabled,
                sortOrder = sortOrder
            )
        }
    }
}
