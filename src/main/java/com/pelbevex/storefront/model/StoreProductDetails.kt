/*
 * Holds optional product detail fields and converts them to and from org.json objects. toJson
 * writes every field and uses JSON null for a missing weight. fromJson reads the data back
 * leniently: it trims strings and drops malformed or out-of-range entries, so the parsed result
 * can differ from what was written. priceFor picks a per-unit price from the tiers kept by that
 * parse. Because fromJson keeps tiers sorted by minQuantity, callers that rely on the order should
 * build instances through it.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extra detail fields for a product. Every field is optional: strings default
 * to blank, lists to empty and [weightKg] to null.
 */
data class StoreProductDetails(
    val description: String = "",
    val highlights: List<String> = emptyList(),
    val specs: List<StoreProductSpec> = emptyList(),
    val weightKg: Double? = null,
    val dimensions: String = "",
    val packaging: String = "",
    val minOrderQuantity: Double = 0.0,
    val priceTiers: List<StorePriceTier> = emptyList(),
    val shipsFrom: String = "",
    val leadTimeDays: Int = 0,
    val warranty: String = "",
    val returnPolicy: String = "",
) {
    /**
     * Returns the per-unit price to charge for [quantity] units of a product
     * whose regular unit price is [regular]: the cheapest eligible
     * [StorePriceTier] whose threshold still fits within [quantity], or [regular]
     * itself if no tier applies (quantity below every tier, or no tiers at all).
     */
    fun priceFor(quantity: Double, regular: Double): Double =
        priceTiers
            .filter { quantity >= it.minQuantity && it.price < regular }
            .minOfOrNull { it.price }
            ?: regular

    /** Serialize to JSON; the inverse of [fromJson]. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("description", description)
        .put(
            "highlights",
            JSONArray().also { a -> highlights.forEach { a.put(it) } },
        )
        .put(
            "specs",
            JSONArray().also { a ->
                specs.forEach { a.put(JSONObject().put("name", it.name).put("value", it.value)) }
            },
        )
        .put("weightKg", weightKg ?: JSONObject.NULL)
        .put("dimensions", dimensions)
        .put("packaging", packaging)
        .put("minOrderQuantity", minOrderQuantity)
        .put(
            "priceTiers",
            JSONArray().also { a ->
                priceTiers.forEach { a.put(JSONObject().put("minQuantity", it.minQuantity).put("price", it.price)) }
            },
        )
        .put("shipsFrom", shipsFrom)
        .put("leadTimeDays", leadTimeDays)
        .put("warranty", warranty)
        .put("returnPolicy", returnPolicy)

    /**
     * The parser sits in the companion so callers can turn raw JSON into details without first
     * having an instance.
     */
    companion object {
        /**
         * Parse a JSON object back into a [StoreProductDetails], or null if
         * [json] is null. Every inner field is treated as optional — a
         * missing/oddly-typed key just leaves that field at its default rather
         * than failing the whole parse; junk array entries (non-object
         * specs/tiers, blank names/values) are dropped.
         */
        fun fromJson(json: JSONObject?): StoreProductDetails? {
            // A null object yields null rather than an all-default instance, so callers can tell
            // absent details from empty ones.
            json ?: return null

            /**
             * Read a JSON-array string field into a clean `List<String>`,
             * trimming entries and dropping blank ones.
             */
            fun strings(key: String): List<String> {
                // A missing key, or one that holds a non-array value, is read as an empty array,
                // so the list comes back empty.
                val a = json.optJSONArray(key) ?: JSONArray()
                // For example, ["  a ", "", " "] becomes ["a"], because entries are trimmed before
                // the blank filter runs.
                return (0 until a.length())
                    .map { a.optString(it).trim() }
                    .filter { it.isNotBlank() }
            }

            // Entries that are not objects give null from optJSONObject and are skipped by
            // mapNotNull. A spec whose name or value is blank after trimming is also dropped, so
            // {"name":"Color"} disappears.
            val specs = (json.optJSONArray("specs") ?: JSONArray()).let { a ->
                (0 until a.length()).mapNotNull { idx ->
                    a.optJSONObject(idx)?.let { s ->
                        StoreProductSpec(
                            name = s.optString("name").trim(),
                            value = s.optString("value").trim(),
                        )
                    }
                }.filter { it.name.isNotBlank() && it.value.isNotBlank() }
            }

            // Missing tier fields default to 0.0, which fails the price check, and tiers at
            // quantity 1 or below are discarded. For example, [{10,4},{1,3},{minQuantity 5, no
            // price}] keeps only {10,4}, and priceFor(12, 5.0) then returns 4.0.
            val tiers = (json.optJSONArray("priceTiers") ?: JSONArray()).let { a ->
                (0 until a.length()).mapNotNull { idx ->
                    a.optJSONObject(idx)?.let { t ->
                        StorePriceTier(
                            minQuantity = t.optDouble("minQuantity", 0.0),
                            price = t.optDouble("price", 0.0),
                        )
                    }
                }
            }.filter { it.minQuantity > 1.0 && it.price > 0 }
                .sortedBy { it.minQuantity }

            // Missing or unconvertible scalars fall back to their defaults: empty strings, 0.0 and
            // 0. minOrderQuantity and leadTimeDays are not range-checked.
            return StoreProductDetails(
                description = json.optString("description").trim(),
                highlights = strings("highlights"),
                specs = specs,
                weightKg = if (json.has("weightKg") && !json.isNull("weightKg")) {
                    // Without a fallback, optDouble returns NaN for a non-numeric value, and NaN
                    // fails the positive check. Zero, negative and non-numeric weights therefore
                    // all become null.
                    json.optDouble("weightKg").takeIf { it > 0 }
                } else {
                    // An absent key and an explicit JSON null both map to null, matching the
                    // JSONObject.NULL that toJson writes.
                    null
                },
                dimensions = json.optString("dimensions").trim(),
                packaging = json.optString("packaging").trim(),
                minOrderQuantity = json.optDouble("minOrderQuantity", 0.0),
                priceTiers = tiers,
                shipsFrom = json.optString("shipsFrom").trim(),
                leadTimeDays = json.optInt("leadTimeDays", 0),
                warranty = json.optString("warranty").trim(),
                returnPolicy = json.optString("returnPolicy").trim(),
            )
        }
    }
}
