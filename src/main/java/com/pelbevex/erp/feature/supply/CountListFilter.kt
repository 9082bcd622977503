/*
 * Filter choices for the count list, each carrying its Arabic display title.
 */
package com.pelbevex.erp.feature.supply

/** مرشّح قائمة الجرد. */
internal enum class CountListFilter(val title: String) {
    All("الكل"), Open("مفتوحة"), Posted("مرحّلة"), Cancelled("ملغاة")
}
