package com.pelbevex.erp.data

// ─── لوحة الأداء ──────────────────────────────────────────────────────────────

/** مقياس فترة واحدة: إجمالي مبيعات/مشتريات. */
data class PeriodMetric(
    val period: String,
    val sales: Double,
    val purchases: Double,
)
