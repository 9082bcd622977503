/*
 * Declared private, so these grouping modes are usable only by code in this file.
 */
package com.pelbevex.erp.feature.inventory

// Row grouping modes of the balance table; title is the label shown for each mode.

private enum class BalanceGroup(val title: String) {
    None("بدون"),
    Category("الفئة"),
    Supplier("المورد"),
    Branch("الفرع"),
    State("الحالة")
}
