package com.pelbevex.erp.data.finance

/** التقرير الكامل: أسماء الأعمدة، البنود، المجاميع الجوهرية، والملاحظة. */
class StatementReport(
    val titles: List<String>,
    val lines: List<StatementLine>,
    val base: DoubleArray,        // المجاميع الأساسية لكل عمود
    val gross: DoubleArray,       // مجمل الربح/الخسارة
    val operating: DoubleArray,   // صافي الربح/الخسارة التشغيلي
    val net: DoubleArray,         // صافي الربح/الخسارة
    val liabilities: DoubleArray,
    val equity: DoubleArray,
    val hasTotalColumn: Boolean,  // وجود عمود "الإجمالي"
    val note: String?
)
