/*
 * Options for which items a count covers, each holding its Arabic display label.
 */
package com.pelbevex.erp.feature.supply

/**
 * نطاق البنود التي يغطيها الجرد.
 */
internal enum class CountScope(val title: String) {
    All("كل الأصناف"),
    Category("تصنيف"),
    InStock("لها رصيد"),
    Negative("رصيد سالب"),
    Stale("لم تُجرد منذ 30 يومًا")
}
