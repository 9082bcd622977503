/*
 * Each constant pairs a ribbon tab with the Arabic label it shows.
 */
package com.pelbevex.erp.feature.spreadsheets

/** Ribbon tab groups presented above the grid. */
internal enum class RibbonTab(val title: String) {
    Home("الرئيسية"),
    Insert("إدراج"),
    Formulas("الصيغ"),
    Data("البيانات"),
    View("عرض")
}
