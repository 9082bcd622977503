/*
 * Shows a generic document list: each row is paired with its extracted fields once and sorted by
 * date, then narrowed by query, period and status state. That one filtered list feeds both the
 * shareable report and the lazy list, so the report covers exactly the rows shown.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.accounting.AccFilterSheet
import com.pelbevex.erp.feature.accounting.FilterChoices
import com.pelbevex.erp.feature.accounting.FilterPart
import com.pelbevex.erp.feature.sales.SalesPeriod
import com.pelbevex.erp.feature.sales.ShareablePage

/** Document list sorted newest first, with period/status/text filters and a shareable report. */
@Composable
private fun <T> DocumentList(
    title: String,
    rows: List<T>,
    key: (T) -> String,
    fields: (T) -> DocFields,
    row: @Composable (T) -> Unit,
) {
    // State is keyed on title, so a list with another title starts with an empty query and no
    // period or status filter.
    var query by remember(title) { mutableStateOf("") }
    var period by remember(title) { mutableStateOf(SalesPeriod.All) }
    var status by remember(title) { mutableStateOf("الكل") }
    // fields runs once per row and is cached until rows changes; dates are compared as strings,
    // newest first.
    val all = remember(rows) {
        rows.map { it to fields(it) }.sortedByDescending { it.second.date }
    }
    // A blank status counts as a draft
    val statuses = remember(all) {
        // The first entry is the no-filter sentinel; distinct keeps each status once, in order of
        // first appearance.
        listOf("الكل") + all.map { (_, f) -> f.status.ifBlank { "مسودة" } }.distinct()
    }
    val shown = remember(all, query, period, status) {
        val q = query.trim()
        // Rows with a blank date pass every period; the trimmed query matches number or party,
        // ignoring case.
        all.filter { (_, f) ->
            (f.date.isBlank() || period.contains(f.date)) &&
                (status == "الكل" || f.status.ifBlank { "مسودة" } == status) &&
                (q.isBlank() || f.no.contains(q, true) || f.party.contains(q, true))
        }
    }
    val dated = all.any { it.second.date.isNotBlank() }
    // Only period and status count as active filters; the text query is left out.
    val filters = listOf(
        period != SalesPeriod.All,
        status != "الكل",
    ).count { it }
    AccFilterSheet(filters, { period = SalesPeriod.All; status = "الكل" }) {
        if (dated) FilterPart("الفترة") { FilterChoices(SalesPeriod.entries.map { it.title }, period.title) { t -> period = SalesPeriod.entries.first { it.title == t } } }
        // The part appears only with two or more real statuses; for example, a sentinel plus one
        // draft status gives size 2 and hides it.
        if (statuses.size > 2) FilterPart("الحالة") { FilterChoices(statuses, status) { status = it } }
    }
    ShareablePage {
        buildReport(shown, title, period, status)
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        documentRows(all, shown, key, query, period, status, row)
    }
}
