package com.pelbevex.erp.data.finance

/** بند في التقرير بقيمة لكل عمود. */
class StatementLine(
    val kind: String,
    val title: String,
    val code: String? = null,
    val indent: Int = 0,
    val values: DoubleArray
)
