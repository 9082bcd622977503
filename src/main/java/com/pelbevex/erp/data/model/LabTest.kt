package com.pelbevex.erp.data.model

/**
 * A laboratory test with an optional reference range and optional critical limits.
 */
data class LabTest(
    val code: String,
    val name: String,
    val specimen: String,
    val unit: String,
    val low: Double? = null,
    val high: Double? = null,
    val criticalLow: Double? = null,
    val criticalHigh: Double? = null,
) {
    /** Qualitative tests have no numeric reference range. */
    val qualitative: Boolean get() = low == null && high == null
}
