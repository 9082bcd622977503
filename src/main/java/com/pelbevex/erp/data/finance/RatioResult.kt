package com.pelbevex.erp.data.finance

/** نتيجة حساب نسبة واحدة: القيمة والمُكوّنان والمقابل السابق. */
class RatioResult(
    val def: RatioDef,
    val value: Double?,
    val num: Double,
    val den: Double,
    val previous: Double?    // قيمة الفترة الماضية (للمقارنة)
) {
    /** درجة القيمة حسب حدود التعريف، أو null بلا قيمة. */
    val grade: Int? get() = value?.let { FinancialRatios.grade(def, it) }
}
