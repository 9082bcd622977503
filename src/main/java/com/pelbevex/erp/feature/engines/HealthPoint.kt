package com.pelbevex.erp.feature.engines

/**
 * One day's health record: the overall score, the critical and warning counts, and the
 * per-engine scores.
 */
internal data class HealthPoint(
    val day: String,
    val score: Int,
    val critical: Int,
    val warnings: Int,
    val engines: Map<String, Int>,
)
