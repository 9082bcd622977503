/*
 * Filter choices for count lines, each carrying its Arabic display title.
 */
package com.pelbevex.erp.feature.supply

/** مرشّح سطور الجرد. */
internal enum class CountLineFilter(val title: String) {
    All("الكل"), Pending("لم يُعد"), Variance("فروقات"), Matched("مطابق")
}
