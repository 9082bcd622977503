/*
 * Burndown chart data: per-day ideal and actual remaining series, with total and done task counts.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate

data class PmBurndown(
    val days: List<LocalDate>,   // التواريخ
    val ideal: List<Double>,     // الخط المثالي
    val remaining: List<Double?>, // المتبقي الفعلي (null بعد اليوم)
    val total: Int,              // إجمالي المهام
    val done: Int,               // المُنجز
)
