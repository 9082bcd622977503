/*
 * Enumerates the home-list filters, each paired with an Arabic label.
 */
package com.pelbevex.erp.feature.spreadsheets

internal enum class HomeFilter(val title: String) {
    Recent("الأخيرة"),
    Favorites("المفضلة"),
    Shared("مشترك")
}
