/*
 * Holds KPIs, period metrics and eight ranked lists in one value, with read-only fields that a
 * data class compares field by field.
 */
package com.pelbevex.erp.data

data class AnalyticsProjection(
    val kpis: List<KpiMetric>,
    val periods: List<PeriodMetric>,
    val topProducts: List<RankedMetric>,
    val topCustomers: List<RankedMetric>,
    val topSuppliers: List<RankedMetric>,
    val inventoryByCategory: List<RankedMetric>,
    val projectPerformance: List<RankedMetric>,
    val manufacturingPerformance: List<RankedMetric>,
    val hrByDepartment: List<RankedMetric>,
    val financialRatios: List<RankedMetric>,
)
