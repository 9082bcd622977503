/*
 * Describes one indicator by its formatted value, optional change, series of line points and
 * whether a rise is favourable.
 */
package com.pelbevex.erp.feature.indicators

internal data class Indicator(
    val title: String,
    val value: String,
    val change: Double?,
    val line: List<Double>,
    /** هل ارتفاع المؤشر أمر جيد. */
    val goodWhenUp: Boolean = true,
)
