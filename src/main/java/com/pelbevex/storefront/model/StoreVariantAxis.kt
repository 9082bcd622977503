/*
 * Holds one variant dimension (a name, its ordered values and an optional string map) and writes
 * all three back to JSON.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * StoreVariantAxis — يمثل محور واحد من محاور المنتج.
 */
data class StoreVariantAxis(
    val name: String,
    val values: List<String>,
    val colors: Map<String, String> = emptyMap()
) {
    /**
     * A non-empty map alone marks a colour axis; otherwise the name must contain "لون" or "color"
     * in any case.
     */
    fun isColor(): Boolean = colors.isNotEmpty() || name.contains("لون") || name.contains("color", ignoreCase = true)

    fun toJson(): JSONObject {
        return JSONObject()
            .put("name", name)
            .put("values", JSONArray().apply { values.forEach { put(it) } })
            .put("colors", JSONObject().apply { colors.forEach { (k, v) -> put(k, v) } })
    }
}
