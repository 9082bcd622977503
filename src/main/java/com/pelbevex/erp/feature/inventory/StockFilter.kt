/*
 * Filters for the stock list by reorder, level, sign, expiry or alert state, each with an Arabic
 * label.
 */
package com.pelbevex.erp.feature.inventory

private enum class StockFilter(val label: String) {
    All("الكل"), Reorder("يحتاج إعادة طلب"), Low("منخفض"), Out("نافد"),
    Negative("رصيد سالب"), Excess("زائد عن الحد الأعلى"),
    Expiring("قريب الانتهاء"), Alerts("تنبيهات")
}
