/*
 * Describes a workbook template by its id, display text, group, accent color and feature labels,
 * plus a build function that turns an owner string into a SpreadsheetWorkbook.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.ui.graphics.Color

import com.pelbevex.erp.data.model.SpreadsheetCellStyle
import com.pelbevex.erp.data.model.SpreadsheetNumberFormat
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import java.time.Instant

data class SheetTemplate private constructor(
    val id: String,
    val title: String,
    val description: String,
    val group: String,
    val accent: Color,
    val features: List<String>,
    val build: (owner: String) -> SpreadsheetWorkbook
) {
    companion object {
        private val money = SpreadsheetCellStyle(numberFormat = SpreadsheetNumberFormat.Number, decimals = 2)

        private fun workbook(name: String, sheet: Tpl) = SpreadsheetWorkbook(
            workbookNo = "", name = name, status = "نشط", updatedAt = Instant.now().toString(),
            activeSheet = sheet.sheet.name, sheets = listOf(sheet.sheet),
        )

        /** The starters of the "new" page; each builds a workbook with its headings and formulas. */
        val all: List<SheetTemplate> = listOf(
            SheetTemplate("budget", "ميزانية شهرية", "المخطط والفعلي لكل بند والفرق بينهما.", "المالية", Color(0xFF1D5FA8),
                listOf("فرق تلقائي", "إجماليات")) { owner ->
                val t = Tpl("الميزانية", 4)
                t.title("الميزانية الشهرية", owner.ifBlank { null }, "#1D5FA8", 4)
                t.header(3, 0, listOf("البند", "المخطط", "الفعلي", "الفرق"), "#1D5FA8")
                val items = listOf("الرواتب", "الإيجار", "الكهرباء والماء", "التسويق", "مصاريف أخرى")
                t.table(4, 0, items.mapIndexed { i, n -> listOf(n, "0", "0", "=B${i + 5}-C${i + 5}") }, listOf(SpreadsheetCellStyle(), money, money, money), "#F3F6FB")
                val last = 4 + items.size
                t.total(last, 0, listOf("الإجمالي", "=SUM(B5:B$last)", "=SUM(C5:C$last)", "=SUM(D5:D$last)"), "#E5EDF8", listOf(SpreadsheetCellStyle(), money, money, money))
                t.widths(160, 110, 110, 110); t.freeze(4)
                workbook("ميزانية شهرية", t)
            },
            SheetTemplate("sales-log", "سجل المبيعات", "الفواتير اليومية مع الضريبة والإجمالي.", "المبيعات", Color(0xFF15803D),
                listOf("ضريبة 15%", "إجمالي")) { owner ->
                val t = Tpl("المبيعات", 6)
                t.title("سجل المبيعات", owner.ifBlank { null }, "#15803D", 6)
                t.header(3, 0, listOf("التاريخ", "رقم الفاتورة", "العميل", "المبلغ", "الضريبة", "الإجمالي"), "#15803D")
                t.table(4, 0, (5..14).map { r -> listOf("", "", "", "0", "=D$r*0.15", "=D$r+E$r") },
                    listOf(SpreadsheetCellStyle(), SpreadsheetCellStyle(), SpreadsheetCellStyle(), money, money, money), "#F1F8F4")
                t.total(14, 0, listOf("الإجمالي", "", "", "=SUM(D5:D14)", "=SUM(E5:E14)", "=SUM(F5:F14)"), "#DCEFE3",
                    listOf(SpreadsheetCellStyle(), SpreadsheetCellStyle(), SpreadsheetCellStyle(), money, money, money))
                t.widths(100, 110, 150, 100, 100, 110); t.freeze(4)
                workbook("سجل المبيعات", t)
            },
            SheetTemplate("stock-count", "جرد المخزون", "الكمية في النظام والمعدود والفرق لكل صنف.", "المخزون", Color(0xFFB45309),
                listOf("فرق تلقائي")) { owner ->
                val t = Tpl("الجرد", 5)
                t.title("جرد المخزون", owner.ifBlank { null }, "#B45309", 5)
                t.header(3, 0, listOf("الرمز", "الصنف", "في النظام", "المعدود", "الفرق"), "#B45309")
                t.table(4, 0, (5..24).map { r -> listOf("", "", "0", "0", "=D$r-C$r") }, zebra = "#FDF6EC")
                t.widths(90, 180, 100, 100, 90); t.freeze(4)
                workbook("جرد المخزون", t)
            },
        )
    }
}
