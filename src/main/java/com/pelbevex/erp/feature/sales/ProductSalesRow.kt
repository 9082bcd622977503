package com.pelbevex.erp.feature.sales

/** تحليل مبيعات صنف عبر الفترة. */
internal data class ProductSalesRow(
    val code: String,
    val name: String,
    val soldQty: Double,
    val returnedQty: Double,
    val netQty: Double,
    val grossSales: Double,
    val returnsValue: Double,
    val netSales: Double
)
