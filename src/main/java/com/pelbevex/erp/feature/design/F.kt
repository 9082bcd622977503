package com.pelbevex.erp.feature.design

/** A text block on the print-art front. */
data class F(
    val field: String, val key: String, val y: Float,
    val size: Float, val color: Int, val bold: Boolean, val lines: Int,
)
