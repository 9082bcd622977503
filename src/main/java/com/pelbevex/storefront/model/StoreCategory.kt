/*
 * Converts a store category to and from JSON, covering its name, product count, image and
 * subcategories, where each subcategory name maps to an image URL and to a key. toJson writes
 * every field as held. fromJson normalizes what it reads: it trims and lowercases keys, drops
 * blank entries and fills missing fields with defaults.
 */
package com.pelbevex.storefront.model

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class StoreCategory(
    val key: String,
    val name: String,
    val productCount: Int,
    val imageUrl: String = "",
    val subcategories: List<String> = emptyList(),
    val subcategoryImageUrls: Map<String, String> = emptyMap(),
    val subcategoryKeys: Map<String, String> = emptyMap()
) {
    /**
     * All fields are written unchanged, including empty strings and collections, so fromJson can
     * read the output back without losing anything.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("key", key)
        .put("name", name)
        .put("productCount", productCount)
        .put("imageUrl", imageUrl)
        .put("subcategories", JSONArray().also { arr -> subcategories.forEach(arr::put) })
        .put("subcategoryImageUrls", JSONObject().also { obj ->
            subcategoryImageUrls.forEach { (name, url) -> obj.put(name, url) }
        })
        .put("subcategoryKeys", JSONObject().also { obj ->
            subcategoryKeys.forEach { (name, subKey) -> obj.put(name, subKey) }
        })

    companion object {
        fun fromJson(json: JSONObject): StoreCategory {
            // A missing or wrongly typed container becomes empty here, so the loops below run zero
            // times instead of failing.
            val subcategoryArray = json.optJSONArray("subcategories") ?: JSONArray()
            val subcategoryImages = json.optJSONObject("subcategoryImageUrls") ?: JSONObject()
            val subcategoryKeys = json.optJSONObject("subcategoryKeys") ?: JSONObject()
            return StoreCategory(
                key = json.optString("key").trim().lowercase(Locale.ROOT),
                name = json.optString("name"),
                productCount = json.optInt("productCount"),
                imageUrl = json.optString("imageUrl"),
                subcategories = buildList {
                    // Each array entry is read with optString, so non-string values become text;
                    // the filter after the loop removes blank entries.
                    for (index in 0 until subcategoryArray.length()) {
                        add(subcategoryArray.optString(index))
                    }
                }.filter { it.isNotBlank() },
                subcategoryImageUrls = buildMap {
                    val keys = subcategoryImages.keys()
                    while (keys.hasNext()) {
                        val name = keys.next()
                        // URLs are trimmed, and blank ones are skipped, so "Shoes": "  " produces
                        // no entry for Shoes.
                        val url = subcategoryImages.optString(name).trim()
                        if (url.isNotBlank()) put(name, url)
                    }
                },
                subcategoryKeys = buildMap {
                    val keys = subcategoryKeys.keys()
                    while (keys.hasNext()) {
                        val name = keys.next()
                        val key = subcategoryKeys.optString(name).trim()
                        // Subcategory keys are lowercased with Locale.ROOT to match the category
                        // key, while the subcategory names used as map keys keep their original
                        // case.
                        if (key.isNotBlank()) put(name, key.lowercase(Locale.ROOT))
                    }
                }
            )
        }
    }
}
