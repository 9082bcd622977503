/*
 * Immutable snapshot of one panel: area, label and shown value, its figures, plus an optional
 * series (empty by default) and delta (null by default); LiveFigure is one labelled figure.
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

/** One figure inside a panel, e.g. "الفواتير" → "12". */
internal data class LiveFigure(val label: String, val value: String)
