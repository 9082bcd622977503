/*
 * Bundles one dashboard section's data: metrics, trend points, breakdown entries, one rate and
 * table rows, each with its own title.
 */
package com.pelbevex.erp.data

/**
 * Equality compares every field, and the lists are compared element by element.
 */
data class DesktopDashboardSection(
    val key: String,
    val title: String,
    val overviewTitle: String,
    val metrics: List<DesktopDashboardMetric>,
    val trendTitle: String,
    val trend: List<DesktopDashboardPoint>,
    val breakdownTitle: String,
    val breakdown: List<DesktopDashboardBreakdown>,
    val rateTitle: String,
    val rate: Double,
    val tableTitle: String,
    val rows: List<DesktopDashboardRow>,
)
