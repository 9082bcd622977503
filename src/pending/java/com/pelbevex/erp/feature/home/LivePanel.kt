/*
 * Immutable snapshot of one panel: area, label and shown value, its figures, plus an optional
 * series (empty by default) and delta (null by default).
 */
package com.pelbevex.erp.feature.home

internal data class LivePanel(
    val area: LiveArea,
    val label: String,
    val value: String,
    val figures: List<LiveFigure>,
    val series: List<Double> = emptyList(),
    val delta: Double? = null
)
