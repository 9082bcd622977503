/*
 * Lists the selectable chart types, each with its Arabic display title.
 */
package com.pelbevex.erp.feature.spreadsheets

internal enum class ChartKind(val title: String) {
    Bar("أعمدة"),
    Line("خطي"),
    Pie("دائري")
}
