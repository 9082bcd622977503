/*
 * Filter choices for product quantity rows, each with its Arabic display title.
 */
package com.pelbevex.erp.feature.purchases

internal enum class QuantityFilter(val title: String) { ALL_("الكل"), SUGGESTED("مقترح شراء"), REORDER("عند حد الطلب"), OUT("نافد") }
