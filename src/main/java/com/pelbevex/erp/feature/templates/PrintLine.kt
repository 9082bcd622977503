package com.pelbevex.erp.feature.templates

/* --------------------- Data Models --------------------- */
data class PrintLine(
    val code: String,
    val name: String,
    val unit: String,
    val quantity: Double,
    val price: Double,
    val discount: Double = 0.0,
    val vat: Double = 0.0,
    val total: Double = (quantity * price) - discount + vat,
    val extra: Map<String, String> = emptyMap()
)
