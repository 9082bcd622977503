/*
 * Sort orders for the balance table, each carrying the Arabic label displayed for it; private to
 * this file.
 */
package com.pelbevex.erp.feature.inventory

private enum class BalanceSort(val title: String) {
    Name("الاسم"),
    QtyHigh("الرصيد الأعلى"),
    QtyLow("الرصيد الأقل"),
    ValueHigh("القيمة الأعلى"),
    Moving("الأكثر حركة"),
    MarginLow("الهامش الأقل"),
    Expiry("الأقرب انتهاءً")
}
