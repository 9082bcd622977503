/*
 * Represents a timed product deal whose status is worked out again on each read from its flag,
 * sales and time window.
 */
package com.pelbevex.erp.feature.store

import java.time.OffsetDateTime

internal data class Deal(
    val id: String,
    val productCode: String,
    val price: Double,
    val quantity: Double,
    val sold: Double,
    val startsAt: String,
    val endsAt: String,
    val active: Boolean,
) {
    val state: String
        get() {
            val now = OffsetDateTime.now()
            val s = parseWhen(startsAt); val e = parseWhen(endsAt)
            return when {
                !active -> "موقوف"; sold >= quantity -> "نفدت الكمية"
                // A null parsed time leaves that bound open, and a deal counts as ended from the
                // exact end instant onward.
                s != null && now.isBefore(s) -> "لم يبدأ"; e != null && !now.isBefore(e) -> "انتهى"
                else -> "جارٍ الآن"
            }
        }
}
