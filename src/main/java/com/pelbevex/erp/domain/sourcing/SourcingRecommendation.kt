package com.pelbevex.erp.domain.sourcing

/** One sourcing recommendation: a titled conclusion with its reason. */
data class SourcingRecommendation(
    val title: String,
    val supplierKey: String?, // null when no supplier is recommended
    val value: String,        // the headline value
    val reason: String,
)
