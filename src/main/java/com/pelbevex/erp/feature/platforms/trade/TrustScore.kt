/*
 * Holds a trust score with its parts and the signals behind it, and maps the total to a tier label
 * and ARGB colour using the same thresholds of 80, 60 and 40.
 */
package com.pelbevex.erp.feature.platforms.trade

/**
 * Trust score (total) together with its parts and the signals behind it.
 */
data class TrustScore(
    val total: Int,
    val parts: List<TrustPart>,
    val rating: Double,
    val reviews: Int,
    val orders: Int,
    val disputeRate: Double,
    val onTime: Double?,
) {
    /**
     * Tiers are checked top-down, so a total of 75 fails 80, meets 60 and gets the second tier;
     * argb must keep the same cut-offs.
     */
    val label: String
        get() = when {
            total >= 80 -> "ثقة عالية"
            total >= 60 -> "ثقة جيدة"
            total >= 40 -> "ثقة متوسطة"
            else -> "ثقة منخفضة"
        }

    /** Colour (ARGB) for the score's tier. */
    val argb: Long
        get() = when {
            total >= 80 -> 0xFF15803D
            total >= 60 -> 0xFF0369A1
            total >= 40 -> 0xFFB45309
            else -> 0xFFB42318
        }
}
