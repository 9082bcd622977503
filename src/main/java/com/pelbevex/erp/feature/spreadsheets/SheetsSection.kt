/*
 * Names the three top-level sections of the sheets screen, each with an Arabic title.
 */
package com.pelbevex.erp.feature.spreadsheets

internal enum class SheetsSection(val title: String) {
    Home("الصفحة الرئيسية"),
    New("النماذج"),
    Open("فتح")
}
