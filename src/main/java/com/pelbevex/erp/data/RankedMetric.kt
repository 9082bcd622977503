package com.pelbevex.erp.data

/** Sıralı bir metrik: etiket + numerik değer + opsiyonel ikincil etiket. */
data class RankedMetric(val label: String, val value: Double, val secondary: String = "")
