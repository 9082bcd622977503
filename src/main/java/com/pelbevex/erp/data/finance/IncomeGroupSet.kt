package com.pelbevex.erp.data.finance

/**
 * مجموعات قائمة الدخل لشجرة فترة: الإيرادات التشغيليّة والأخرى، وكلفة المبيعات،
 * والمصروفات التشغيليّة والأخرى.
 */
class IncomeGroupSet(
    val operatingRevenue: List<LedgerNode>,
    val otherRevenue: List<LedgerNode>,
    val costOfSales: List<LedgerNode>,
    val operatingExpenses: List<LedgerNode>,
    val otherExpenses: List<LedgerNode>,
)
