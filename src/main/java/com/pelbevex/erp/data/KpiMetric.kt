package com.pelbevex.erp.data

/**
 * A labelled numeric KPI, treated as money unless another kind is given.
 */
data class KpiMetric(val label: String, val value: Double, val kind: KpiKind = KpiKind.MONEY)
