package com.pelbevex.erp.feature.platforms.trade

/** Which filters are switched on. */
internal data class TradeFilters(
    val verified: Boolean = false,
    val ready: Boolean = false,
    val retail: Boolean = false,
    val samples: Boolean = false,
    val deals: Boolean = false,
    val country: String = "",
    val maxMoq: Double = 0.0,
    val minTrust: Int = 0,
    val custom: String = ""
) {
    /** Number of active filters. */
    val count: Int get() = listOf(
        verified, ready, retail, samples, deals,
        country.isNotBlank(), maxMoq > 0, minTrust > 0, custom.isNotBlank()
    ).count { it }
}
