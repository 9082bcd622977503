/*
 * Sort orders for stock movements, each carrying an Arabic label.
 */
package com.pelbevex.erp.feature.inventory

private enum class MovementSort(val label: String) { Newest("الأحدث"), Oldest("الأقدم"), Product("اسم الصنف") }
