/*
 * Holds balance-sheet figures exactly as supplied; working capital is the only value computed
 * here.
 */
package com.pelbevex.erp.data.finance

/** المركز المالي واقعياً من الأرصدة (أصول = التزامات + ملكية). */
data class FinPosition(
    val cash: Double,            // جاري وصندوق
    val receivables: Double,     // عملاء
    val inventory: Double,       // مخزون
    val payables: Double,        // موردون + أوراق دفع
    val currentAssets: Double,   // متداولة فقط
    val currentLiabilities: Double,
    val nonCurrentAssets: Double,      // أصول طويلة فقط
    val nonCurrentLiabilities: Double, // التزامات طويلة فقط
    val assets: Double,          // إجمالي الأصول (للتحقق)
    val liabilities: Double,
    val equity: Double,
) {
    /**
     * Computed on every read from the two fields: current assets 500 and current liabilities 300
     * give 200, and the result turns negative when liabilities are larger.
     */
    val workingCapital: Double get() = currentAssets - currentLiabilities
}
