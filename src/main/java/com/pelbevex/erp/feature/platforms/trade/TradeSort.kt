/*
 * Sort options for browsing results; Best and New have blank titles.
 */
package com.pelbevex.erp.feature.platforms.trade

/** خيارات ترتيب نتائج التصفح. */
internal enum class TradeSort(val title: String) {
    Best(""), Trust("الأعلى ثقة"), Price("السعر الأقل"), Moq("أقل حد أدنى"), Lead("أسرع تجهيز"), New("")
}
