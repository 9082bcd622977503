/*
 * Gathers one period's totals, its opening and closing positions, its day count and optional
 * previous-period figures, and derives the shared values that ratio numerators and denominators
 * use. The annual factor falls back to 1 when days is zero or negative. The day-count periods
 * divide an average balance by revenue or cost and multiply by days, and give 0 when that divisor
 * is near zero.
 */
package com.pelbevex.erp.data.finance

/** مُدخل النسب: موازنة الختام، موازنة البداية، الأيام، ومقارنة الفترة الماضية. */
class RatioIn(
    val t: FinTotals,               // إجماليات حركة الفترة
    val end: FinPosition,           // موقف ختامي
    val start: FinPosition,         // موقف بداية (افتتاحي)
    val days: Int,                  // أيام الفترة
    val previousTotals: FinTotals?, // إجماليات الفترة الماضية للمقارنة
    val previousEnd: FinPosition?   // موقف ختام الفترة الماضية
) {
    /** عامل التحويل السنوي (365 ÷ أيام الفترة). */
    val ann: Double get() = if (days <= 0) 1.0 else 365.0 / days

    /** متوسط الرصيد بين البداية والختام (يُستخدم الختامي عند صفر الافتتاحي). */
    fun avg(balance: (FinPosition) -> Double): Double {
        // An opening balance under 1e-9 in size counts as zero, so a period with no opening figure
        // is not halved: start 0 and end 1000 give 1000, not 500.
        val openingZero = kotlin.math.abs(balance(start)) < 1e-9
        // Otherwise the plain mean is used, so start 800 and end 1200 give 1000.
        return if (openingZero) balance(end) else (balance(start) + balance(end)) / 2.0
    }

    /** التدفق النقدي من العمليات — غير مباشر: صافي الدخل + النقص في الذمم المدينة والمخزون + الزيادة في الذمم الدائنة. */
    val operatingCashFlow: Double
        get() = t.net + (start.receivables - end.receivables) + (start.inventory - end.inventory) + (end.payables - start.payables)

    /** متوسط فترة التحصيل (بالأيام). */
    val collectionDays: Double get() = if (kotlin.math.abs(t.revenue) < 1e-9) 0.0 else avg { it.receivables } / t.revenue * days

    /** متوسط فترة المخزون (بالأيام). */
    val inventoryDays: Double get() = if (kotlin.math.abs(t.cost) < 1e-9) 0.0 else avg { it.inventory } / t.cost * days

    /** متوسط فترة السداد (بالأيام). */
    val paymentDays: Double get() = if (kotlin.math.abs(t.cost) < 1e-9) 0.0 else avg { it.payables } / t.cost * days
}
