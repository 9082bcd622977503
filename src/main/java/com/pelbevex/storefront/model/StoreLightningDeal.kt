/*
 * Models a time-boxed deal slot and converts it to and from JSON. Claimed percent, sold-out state
 * and remaining quantity are computed from quantity and sold on every read. toJson writes the
 * millis keys that fromJson reads first, so a written deal parses back without ISO parsing.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

/**
 * A deal slot: a quantity offered at [dealPrice] instead of [regularPrice] between
 * [startsAtMillis] (inclusive) and [endsAtMillis] (exclusive).
 */
data class StoreLightningDeal(
    val dealId: String,
    val dealPrice: Double,
    val regularPrice: Double,
    val quantity: Double,
    val sold: Double,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
) {
    /**
     * A zero or negative quantity counts as fully claimed. Otherwise the ratio is rounded and
     * clamped: for example, 1 sold of 3 gives 33.3, which becomes 33.
     */
    val claimedPercent: Int
        get() = if (quantity <= 0) 100 else ((sold * 100.0) / quantity).roundToIntSafe().coerceIn(0, 100)
    val soldOut: Boolean get() = sold >= quantity
    val remaining: Double get() = (quantity - sold).coerceAtLeast(0.0)
    /**
     * The window is half-open, so this is true at startsAtMillis and false from endsAtMillis
     * onward.
     */
    fun isRunning(now: Long): Boolean = now < endsAtMillis && startsAtMillis <= now

    fun toJson(): JSONObject = JSONObject()
        .put("dealId", dealId)
        .put("dealPrice", dealPrice)
        .put("regularPrice", regularPrice)
        .put("quantity", quantity)
        .put("sold", sold)
        .put("startsAtMillis", startsAtMillis)
        .put("endsAtMillis", endsAtMillis)

    companion object {
        fun fromJson(json: JSONObject?): StoreLightningDeal? {
            if (json == null) return null
            // A deal without a usable start or end time is returned as null, while other missing
            // fields default to an empty string or 0.0.
            val startsAt = json.fromJsonMillis("startsAt", "startsAtMillis") ?: return null
            val endsAt = json.fromJsonMillis("endsAt", "endsAtMillis") ?: return null
            return StoreLightningDeal(
                dealId = json.optString("dealId"),
                dealPrice = json.optDouble("dealPrice", 0.0),
                regularPrice = json.optDouble("regularPrice", 0.0),
                quantity = json.optDouble("quantity", 0.0),
                sold = json.optDouble("sold", 0.0),
                startsAtMillis = startsAt,
                endsAtMillis = endsAt,
            )
        }

        // Prefers the cached millis field; falls back to parsing the ISO timestamp.
        private fun JSONObject.fromJsonMillis(isoKey: String, cachedKey: String): Long? {
            if (has(cachedKey)) return optLong(cachedKey)
            return parseIsoMillis(optString(isoKey))
        }
    }
}
