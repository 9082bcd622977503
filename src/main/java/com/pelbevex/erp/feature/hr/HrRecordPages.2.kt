/*
 * Shows a list of HR records that can be searched and filtered by status, and opens a dialog
 * editor; the page is then set up for HR documents. The generic page keeps the search query, the
 * selected chip and the editing flags as local Compose state. Visible rows come from the given
 * rows after two filters: the trimmed query is matched without regard to case, then the status
 * must equal the chip exactly. Tapping a row selects it and opens the editor dialog, and the
 * primary button opens the same dialog with no item. The documents page supplies the sort order,
 * search text, status labels, summary and cards.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate

@Composable
private fun <T> HrRecordsPage(
    hr: HrContext,
    rows: List<T>,
    key: (T) -> String,
    search: (T) -> String,
    status: (T) -> String,
    placeholder: String,
    itemLabel: String,
    empty: String,
    summary: (List<T>) -> String,
    modifier: Modifier = Modifier,
    row: @Composable (T, () -> Unit) -> Unit,
    editor: @Composable (T?, () -> Unit) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Selected status chip. The catch-all label turns the status filter off, and it is also the
    // starting value.
    var chip by remember { mutableStateOf("الكل") }
    // A null value while creating is true means the dialog is making a new record.
    var editing by remember { mutableStateOf<T?>(null) }
    var creating by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf(false) }
    // Recomputed only when rows, query or chip change. The lambdas are not keys, so callers pass
    // remembered lambdas.
    val shown = remember(rows, query, chip) {
        val cleanQuery = query.trim()
        val byQuery = if (cleanQuery.isBlank()) rows else rows.filter { item ->
            val haystack = search(item).ifBlank { key(item) }
            haystack.contains(cleanQuery, ignoreCase = true)
        }
        if (chip == "الكل") byQuery else byQuery.filter { status(it) == chip }
    }
    HrPage(
        hr = hr,
        searchQuery = query,
        onSearchChange = { query = it },
        searchPlaceholder = placeholder,
        modifier = modifier,
        primaryAction = {
            Button(onClick = { editing = null; reading = false; creating = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(4.dp)); Text("$itemLabel جديد")
            }
        },
    ) {
        // The summary counts shown rows, so its numbers follow both the search and the chip.
        item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = .07f))) { Text(summary(shown), Modifier.padding(14.dp), style = MaterialTheme.typography.titleMedium) } }
        item {
            // Chips are counted over all rows, not shown rows, so they stay put while typing.
            // Blank statuses get no chip, and the most frequent come first: statuses A, A, B give
            // A (2) then B (1).
            val count = rows.map { status(it) }.filter { it.isNotBlank() }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { FilterChip(chip == "الكل", { chip = "الكل" }, label = { Text("الكل") }) }
                // Each status text serves as its item key, and it is unique because grouping
                // merged duplicates.
                items(count, key = { it.key }) { item -> FilterChip(chip == item.key, { chip = item.key }, label = { Text("${item.key} (${hrInt(item.value)})") }) }
            }
        }
        // Lazy list keys must be unique, so the key lambda has to tell every row apart.
        if (shown.isEmpty()) item { HrEmpty(empty) } else items(shown, key = key) { item ->
            row(item, remember(item) {
                {
                    reading = true
                    editing = item
                }
            })
        }
    }
    // Closing the editor clears the selection but leaves the page in reading mode.
    if (creating || (reading && editing != null)) Dialog(onDismissRequest = { creating = false; editing = null; reading = true }) {
        editor(editing, remember {
            {
                creating = false
                editing = null
                reading = true
            }
        })
    }
}

/**
 * Compares employee numbers ignoring case, after trimming only the given number. The first match
 * wins, and null means there is none.
 */
private fun employeeOf(snapshot: NativeErpSnapshot, no: String): HrEmployee? = snapshot.employees.firstOrNull { it.employeeNo.equals(no.trim(), true) }

/**
 * A blank value counts as valid; any other value must parse as an ISO yyyy-MM-dd date.
 */
private fun validDate(value: String): Boolean = value.isBlank() || runCatching { LocalDate.parse(value) }.isSuccess


/**
 * Rows sort by days until expiry, and a null value becomes Long.MAX_VALUE so it goes last. For
 * status, expired is checked before expiring soon; otherwise the record's own status is used, with
 * a fixed label when it is blank.
 */
@Composable
fun HrDocumentsPage(hr: HrContext) = HrRecordsPage(
    hr = hr,
    rows = remember(hr.snapshot) { hr.snapshot.hrDocuments.sortedWith(compareBy<HrDocumentRecord> { it.daysUntilExpiry ?: Long.MAX_VALUE }) },
    key = remember { { it: HrDocumentRecord -> it.documentNo } },
    search = remember { { it: HrDocumentRecord -> "${it.documentNo} ${it.employeeName} ${it.documentType} ${it.documentNumber}" } },
    status = remember { { it: HrDocumentRecord -> if (it.isExpired) "منتهي" else if (it.isExpiringSoon) "ينتهي قريبًا" else it.status.ifBlank { "ساري" } } },
    placeholder = "ابحث بالموظف أو نوع المستند أو رقمه",
    itemLabel = "مستند",
    empty = "لا توجد مستندات بعد.",
    summary = remember { { rows -> "${hrInt(rows.size)} مستند • منتهية ${hrInt(rows.count { it.isExpired })} • تنتهي خلال 30 يومًا ${hrInt(rows.count { it.isExpiringSoon })}" } },
    row = { item, open -> hrDocumentCard(item, onClick = open, footer = {
        val expired = item.isExpired
        HrPill(hrExpiryText(item.expiryDate), if (expired) MaterialTheme.colorScheme.error else if (item.isExpiringSoon) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary)
        if (item.hasAttachment) HrPill("مرفق", MaterialTheme.colorScheme.secondary)
    }) },
    editor = { item, done -> hrDocumentCard(hr, item, done) },
)
