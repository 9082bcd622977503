package com.pelbevex.erp.data.model

/** One metric compared across two periods. */
data class PeriodComparisonLine(
    val metric: String,
    val currentPeriod: String,
    val currentValue: Double,
    val previousPeriod: String,
    val previousValue: Double,
    val change: Double,
    val changePercent: Double?
)
