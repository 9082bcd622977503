/*
 * Provides shared model helpers: sponsored-search matching, cart-key resolution, ISO timestamp
 * parsing, and JSON readers that return null instead of defaults.
 */
package com.pelbevex.storefront.model

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

// ISO-8601 instant matcher: date, time, optional seconds/fraction, optional zone.
private val isoInstant =
    Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2})(?::(\d{2})(?:\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?$""")

/**
 * NaN becomes 0, and infinities saturate to the Int bounds through toInt.
 */
internal fun Double.roundToIntSafe(): Int = if (isNaN()) 0 else kotlin.math.round(this).toInt()

/** True when this product should be shown as a SPONSORED result for the search [query]:
 *  the query (normalised) or one of its words must appear in the product's searchable text,
 *  or it must match one of the product's sponsored keywords. Non-sponsored / too-short queries never match. */
fun StoreProduct.matchesSponsoredQuery(query: String): Boolean {
    val q = query.trim().lowercase()
    if (q.length < 2 || !sponsored) return false
    // For "Red Shoes" the words are red and shoes; one-letter words are dropped so they can't
    // match almost any text.
    val words = q.split(' ').filter { it.length >= 2 }
    val haystack = listOf(arabicName, englishName, category, subCategory, brand)
        .joinToString(" ")
        .lowercase()
    if (haystack.contains(q) || words.any { haystack.contains(it) }) return true
    return sponsoredKeywords.any { k ->
        val kl = k.lowercase()
        // Keywords match in either direction, so the keyword "shoe" matches the query "shoes" and
        // the keyword "running shoes" matches it too.
        kl.contains(q) || q.contains(kl) || words.any { kl.contains(it) }
    }
}

/** Resolve a cart-pool key ("code" or "code##variantId") back to its product + exact variant.
 *  Returns null if the product/variant can't be found, or if a product with variants has no
 *  variant id in the key. */
fun List<StoreProduct>.resolveCartKey(key: String): StoreProduct? {
    // For "A12##v3" the code is A12 and the variant id is v3, while a key without the separator
    // has a blank variant id.
    val sep = key.indexOf("##")
    val code = if (sep < 0) key else key.substring(0, sep)
    val variantId = if (sep < 0) "" else key.substring(sep + 2)
    val base = firstOrNull { it.code == code } ?: return null
    if (variantId.isBlank()) return if (base.hasVariants) null else base
    val variant = base.variants?.items?.firstOrNull { it.id == variantId } ?: return null
    return base.withVariant(variant)
}

/**
 * Parses an ISO-8601 timestamp into epoch millis. Without a zone the time is read as local time.
 * Returns null if the value doesn't match.
 */
fun parseIsoMillis(value: String): Long? {
    val match = isoInstant.matchEntire(value.trim()) ?: return null
    val (y, mo, d, h, mi, se, tz) = match.destructured
    // The calendar is cleared so that milliseconds and other unset fields are zero, and fractional
    // seconds matched by the regex are discarded.
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear() }
    // Calendar months are zero-based, and missing seconds default to 0.
    calendar.set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), se.ifBlank { "0" }.toInt())
    val utcMillis = calendar.timeInMillis
    // With no zone, the default zone's offset at that instant is subtracted so the fields read as
    // local time.
    if (tz.isBlank()) return utcMillis - TimeZone.getDefault().getOffset(utcMillis)
    val offsetMinutes = if (tz == "Z") 0 else {
        val sign = if (tz[0] == '-') -1 else 1
        val parts = tz.substring(1).replace(":", "")
        // For "+03:00" the digits 0300 give 180 minutes, which subtracts 10,800,000 ms; a minus
        // sign adds the offset instead.
        sign * (parts.take(2).toInt() * 60 + parts.drop(2).toInt())
    }
    return utcMillis - offsetMinutes * 60_000L
}

/**
 * Returns null when the key is absent, JSON null, or not a finite number.
 */
internal fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name).takeIf { it.isFinite() } else null

/**
 * A present non-numeric value still gives optInt's default of 0.
 */
internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null
