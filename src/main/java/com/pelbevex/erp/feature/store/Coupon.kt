/*
 * Represents a discount coupon that serialises itself to JSON and works out a display status from
 * its active flag, usage count and date range.
 */
package com.pelbevex.erp.feature.store

import java.time.LocalDate

import org.json.JSONObject

internal data class Coupon(
    val code: String,
    val title: String,
    val kind: String,
    val value: Double,
    val minimum: Double,
    val maximum: Double,
    val startsOn: String,
    val endsOn: String,
    val limit: Int,
    val active: Boolean,
    val used: Int,
) {
    /**
     * The JSON keys for minimum, maximum and limit differ from the property names.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("code", code)
        .put("title", title)
        .put("kind", kind)
        .put("value", value)
        .put("minimumSpend", minimum)
        .put("maximumDiscount", maximum)
        .put("startsOn", startsOn)
        .put("endsOn", endsOn)
        .put("usageLimit", limit)
        .put("active", active)
        .put("used", used)

    val state: String
        get() {
            val today = LocalDate.now().toString()
            // The yyyy-MM-dd prefixes are compared as plain strings.
            return when {
                !active -> "موقوف"
                // A limit of zero or less means the coupon is never used up.
                limit > 0 && used >= limit -> "استُنفد"
                // The strict comparison keeps a coupon valid on its end date, and a blank date
                // skips the check.
                endsOn.isNotBlank() && endsOn.take(10) < today -> "منتهي"
                startsOn.isNotBlank() && startsOn.take(10) > today -> "لم يبدأ"
                else -> "فعّال"
            }
        }
}
