/*
 * Parses, queries and serializes product variants built as combinations of values over at most two
 * axes. fromJson drops malformed axes and items, and keeps an item only when its value count
 * equals the kept axis count, so item.values lines up with axis indices. find resolves a full
 * selection to one item, and valueAvailable checks stock for a value under a partial selection.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Combination-based variants, parsed from {
 *   axes:  [{name, values:[...], colors?:{value:#hex}}],   // max 2
 *   items: [{id, values:[...], sku?, price?, quantity}]    // max 200
 * }
 * `quantity` is the variant's own stock.
 */
data class StoreVariants(val axes: List<StoreVariantAxis>, val items: List<StoreVariantItem>) {
    /**
     * fromJson returns null when this is false, so any parsed instance has at least one axis and
     * one item.
     */
    val hasItems: Boolean get() = axes.isNotEmpty() && items.isNotEmpty()

    fun find(selection: List<String>): StoreVariantItem? {
        if (selection.size < axes.size || selection.take(axes.size).any { it == null }) return null
        // An item matches only when each of its values equals the selection entry at the same axis
        // index; the first match wins.
        return items.find { item -> item.values.indices.all { item.values[it] == selection[it] } }
    }

    /**
     * Example: with axes Size and Color and selection ["M"], valueAvailable(1, "Red", selection)
     * is true only if an item with positive quantity has Color Red and Size M. Indices missing
     * from selection are unconstrained.
     */
    fun valueAvailable(axis: Int, value: String, selection: List<String?>): Boolean =
        items.any { item ->
            item.quantity > 0 && item.values.getOrNull(axis) == value &&
                item.values.indices.all { i -> i == axis || selection.getOrNull(i) == null || item.values[i] == selection[i] }
        }

    fun toJson(): JSONObject = JSONObject()
        .put("axes", JSONArray().also { a -> axes.forEach { a.put(it.toJson()) } })
        .put("items", JSONArray().also { arr -> items.forEach { arr.put(it.toJson()) } })

    companion object {
        fun parse(text: String?): StoreVariants? {
            if (text == null) return null
            val trimmed = text.trim()
            if (!trimmed.startsWith("{")) return null
            // JSON syntax errors become null instead of being thrown.
            return runCatching { fromJson(JSONObject(trimmed)) }.getOrNull()
        }

        fun fromJson(json: JSONObject?): StoreVariants? {
            json ?: return null
            val rawAxes = json.optJSONArray("axes") ?: return null
            val axes = buildList {
                // Only the first two entries are read, and a skipped entry is not replaced by a
                // third.
                for (i in 0 until minOf(rawAxes.length(), 2)) {
                    val o = rawAxes.optJSONObject(i) ?: continue
                    val values = o.optJSONArray("values").stringList()
                    val name = o.optString("name").trim()
                    if (name.isBlank() || values.isEmpty()) continue
                    val colorsObj = o.optJSONObject("colors")
                    val colors = buildMap {
                        colorsObj?.keys()?.forEach { k ->
                            val hex = colorsObj.optString(k)
                            // Colors without a leading '#' are dropped, but the axis is kept.
                            if (hex.startsWith("#")) put(k, hex)
                        }
                    }
                    add(StoreVariantAxis(name, values, colors))
                }
            }
            val rawItems = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (i in 0 until minOf(rawItems.length(), 200)) {
                    val o = rawItems.optJSONObject(i) ?: continue
                    val values = o.optJSONArray("values").stringList()
                    if (o.optString("id").trim().isBlank() || values.size != axes.size) continue
                    add(
                        StoreVariantItem(
                            id = o.optString("id").trim(),
                            values = values,
                            sku = o.optString("sku").trim(),
                            price = if (!o.has("price") || o.isNull("price")) null
                            else o.optDouble("price").takeIf { it.isFinite() && it >= 0 },
                            quantity = o.optDouble("quantity", 0.0).coerceAtLeast(0.0),
                        )
                    )
                }
            }
            return StoreVariants(axes, items).takeIf { it.hasItems }
        }

        private fun JSONArray?.stringList(): List<String> = buildList {
            this@stringList ?: return@buildList
            // Blank entries are skipped, so result positions can differ from source positions.
            for (i in 0 until length()) optString(i).trim().takeIf { it.isNotBlank() }?.let { add(it) }
        }
    }
}
