package com.pelbevex.erp.domain.admintools

/** A portable, shareable scenario collection. */
data class AdminSharePackage(
    val author: String,
    val company: String,
    val exportedUtc: Long,
    val scenarios: List<AdminScenario>,
)
