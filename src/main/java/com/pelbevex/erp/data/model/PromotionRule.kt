/*
 * PromotionRule holds a percentage discount rule, converts it to and from a JSON field map, and
 * decides whether it applies to one sale line. toFields and fromFields both clamp values: the
 * percent to 0..100, the minimums and the cap to zero or more, and priority to 1..9999. appliesTo
 * runs isDateActive, then matchesProduct, then the minimum checks, then a channel switch, and
 * returns false at the first step that fails. Dates stay as strings and are parsed again on every
 * check.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

data class PromotionRule(
    val promotionNo: String,
    val name: String,
    val targetType: String,
    val targets: List<String>,
    val discountPercent: Double,
    val startDate: String,
    val endDate: String,
    val minimumQuantity: Double = 0.0,
    val minimumSpend: Double = 0.0,
    val maximumDiscountAmount: Double = 0.0,
    val priority: Int = 100,
    val active: Boolean = true,
    val applyInPos: Boolean = true,
    val applyInStore: Boolean = true,
    val applyInWindows: Boolean = true,
    val notes: String = "",
    val updatedAt: String = ""
) {
    fun toFields(): JSONObject {
        // Duplicates are dropped only in the stored TargetsJson string. The targets property
        // itself keeps any repeats it was built with.
        val uniqueTargets = targets.distinct()
        return JSONObject()
            .put("PromotionNo", promotionNo)
            .put("Name", name)
            .put("TargetType", targetType)
            .put("TargetsJson", JSONArray().also { array -> uniqueTargets.forEach { array.put(it) } }.toString())
            .put("DiscountPercent", discountPercent.coerceIn(0.0, 100.0))
            .put("StartDate", startDate)
            .put("EndDate", endDate)
            .put("MinimumQuantity", minimumQuantity.coerceAtLeast(0.0))
            .put("MinimumSpend", minimumSpend.coerceAtLeast(0.0))
            .put("MaximumDiscountAmount", maximumDiscountAmount.coerceAtLeast(0.0))
            .put("Priority", priority.coerceIn(1, 9999))
            .put("Active", active)
            .put("ApplyInPos", applyInPos)
            .put("ApplyInStore", applyInStore)
            .put("ApplyInWindows", applyInWindows)
            .put("Notes", notes)
            .put("UpdatedAt", updatedAt)
    }

    /**
     * Both bounds are inclusive, so a day equal to endDate still counts as active. A blank or
     * unparseable date acts as an open bound on that side.
     */
    fun isDateActive(today: LocalDate = LocalDate.now()): Boolean {
        if (!active) return false
        val start = parseDate(startDate)
        val end = parseDate(endDate)
        if (start != null && today.isBefore(start)) return false
        if (end != null && today.isAfter(end)) return false
        return true
    }

    fun matchesProduct(product: Product): Boolean {
        // An empty target list never matches, whatever the target type.
        if (targets.isEmpty()) return false
        // The type is compared case-insensitively. "category" accepts either subCategory or
        // mainCategory, while "section" checks mainCategory only. Any other type matches nothing.
        return when (targetType.lowercase()) {
            "category" -> targets.any {
                it.equals(product.subCategory, ignoreCase = true) || it.equals(product.mainCategory, ignoreCase = true)
            }
            "section" -> targets.any { it.equals(product.mainCategory, ignoreCase = true) }
            "product", "products" -> targets.any { it.equals(product.code, ignoreCase = true) }
            else -> false
        }
    }

    fun appliesTo(
        product: Product,
        quantity: Double,
        lineGross: Double,
        channel: String,
        today: LocalDate = LocalDate.now()
    ): Boolean {
        if (!isDateActive(today) || !matchesProduct(product)) return false
        // Small tolerance so floating-point rounding does not fail the minimum checks
        if (minimumQuantity > 0.0 && quantity + 0.000000001 < minimumQuantity) return false
        // For example, with minimumSpend 50.0 a lineGross of 49.9999999995 passes, because adding
        // the tolerance lifts it past 50.
        if (minimumSpend > 0.0 && lineGross + 0.000000001 < minimumSpend) return false
        // An unrecognised channel name always returns false, so a new channel needs its own flag
        // here before any rule can apply to it.
        return when (channel.lowercase()) {
            "pos" -> applyInPos
            "store" -> applyInStore
            "windows" -> applyInWindows
            else -> false
        }
    }

    companion object {
        fun fromFields(f: JSONObject): PromotionRule {
            // Prefer the JSON target list; fall back to the pipe-separated field if it cannot be parsed
            val targets = runCatching {
                // optString returns an empty string when the key is missing. JSONArray then
                // throws, which sends parsing to the pipe-separated fallback. Entries are trimmed
                // and blanks are dropped.
                val array = JSONArray(f.optString("TargetsJson"))
                buildList {
                    for (i in 0 until array.length()) {
                        array.optString(i).trim().takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                }
            }.getOrElse {
                // For example, "A| |B " yields [A, B].
                f.optString("Targets").split('|').map { it.trim() }.filter { it.isNotBlank() }
            }
            return PromotionRule(
                promotionNo = f.optString("PromotionNo"),
                name = f.optString("Name"),
                targetType = f.optString("TargetType", "Products"),
                targets = targets,
                discountPercent = f.optDouble("DiscountPercent", 0.0).coerceIn(0.0, 100.0),
                startDate = f.optString("StartDate"),
                endDate = f.optString("EndDate"),
                minimumQuantity = f.optDouble("MinimumQuantity", 0.0).coerceAtLeast(0.0),
                minimumSpend = f.optDouble("MinimumSpend", 0.0).coerceAtLeast(0.0),
                maximumDiscountAmount = f.optDouble("MaximumDiscountAmount", 0.0).coerceAtLeast(0.0),
                priority = f.optInt("Priority", 100).coerceIn(1, 9999),
                active = f.optBoolean("Active", true),
                applyInPos = f.optBoolean("ApplyInPos", true),
                applyInStore = f.optBoolean("ApplyInStore", true),
                applyInWindows = f.optBoolean("ApplyInWindows", true),
                notes = f.optString("Notes"),
                updatedAt = f.optString("UpdatedAt")
            )
        }

        /**
         * Parsing uses LocalDate.parse in ISO form. Both blank and malformed input give null,
         * which isDateActive treats as no limit.
         */
        private fun parseDate(raw: String): LocalDate? {
            return try {
                raw.trim().takeIf { it.isNotBlank() }?.let(LocalDate::parse)
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }
}
