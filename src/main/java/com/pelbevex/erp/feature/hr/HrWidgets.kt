/*
 * The shared HR list and form widgets that the HR record pages (and the store admin lists) call:
 * the search-and-chip header, the lazy list with its empty text, the record row, the status-chip
 * helpers, number formatting and the small form fields (choice, text, month, time, suggestion,
 * employee picker, error line, delete button, figure and pill). They hold no data of their own:
 * every value comes from the caller and every edit goes back through the caller's callback.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseDanger
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePrimary
import java.util.Locale

/** The catch-all chip: it is both the stored key and the shown label, and it turns the filter off. */
private const val AllChip = "الكل"

/** Integers with thousands separators in Latin digits, e.g. 1234 -> "1,234". */
fun hrInt(value: Int): String = String.format(Locale.US, "%,d", value)
@JvmName("hrIntOf")
fun Int.hrInt(): String = hrInt(this)

/** Whole numbers without decimals, others with up to two: 30.0 -> "30", 2.5 -> "2.5". */
fun hrNum(value: Double): String =
    if (value == Math.floor(value) && !value.isInfinite()) String.format(Locale.US, "%,.0f", value)
    else String.format(Locale.US, "%,.2f", value).trimEnd('0').trimEnd('.')

@JvmName("hrNumOf")
fun Double.hrNum(): String = hrNum(this)

/** Typed number text as a value; separators are ignored and text that is no number counts as 0. */
fun String.hrNumber(): Double = trim().replace(",", "").toDoubleOrNull() ?: 0.0

/** The employee with number [no] (case and surrounding blanks ignored), or null. */
fun HrContext.employee(no: String): HrEmployee? = snapshot.employees.firstOrNull { it.employeeNo.equals(no.trim(), ignoreCase = true) }

/** The chip keys for a list: the catch-all first, then each non-blank status, most frequent first. */
fun <T> hrChips(rows: List<T>, status: (T) -> String): List<String> =
    listOf(AllChip) + rows.map(status).filter { it.isNotBlank() }
        .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }

/** The shown label of a chip key; a key no longer among the chips shows as the catch-all. */
fun hrChipLabel(chips: List<String>, key: String): String = if (key in chips) key else AllChip

/** The stored key of a tapped chip label (labels and keys are the same text). */
fun hrChipKey(label: String): String = label.ifBlank { AllChip }
@JvmName("hrChipKeyOf")
fun String.hrChipKey(): String = hrChipKey(this)

/** A record passes when the catch-all is chosen or its status equals the chip. */
fun hrChipMatches(chip: String, status: String): Boolean = chip == AllChip || chip == status

/** Search box, status chips and an optional add button above an HR list. */
@Composable
fun HrListHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    hint: String,
    chips: List<String>,
    selectedChip: String,
    onChipSelected: (String) -> Unit,
    onAdd: (() -> Unit)?,
    addLabel: String = "",
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (hint.isNotBlank()) OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text(hint, fontSize = 13.sp) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
            ) else Box(Modifier.weight(1f))
            if (onAdd != null) Button(onClick = onAdd) {
                Icon(Icons.Default.Add, null)
                Text(if (addLabel.isBlank()) "إضافة" else "$addLabel جديد")
            }
        }
        // One chip (the catch-all) means there is nothing to filter by, so no row is shown.
        if (chips.size > 1) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(chips, key = { it }) { chip ->
                FilterChip(selected = chip == selectedChip, onClick = { onChipSelected(chip) }, label = { Text(chip) })
            }
        }
    }
}

/** A lazy list of rows, with [summary] items (notes, totals) above them and [emptyText] when empty. */
@Composable
fun <T> HrList(
    rows: List<T>,
    key: (T) -> Any,
    emptyText: String,
    summary: LazyListScope.() -> Unit = {},
    content: @Composable (T) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        summary()
        if (rows.isEmpty()) {
            if (emptyText.isNotBlank()) item(key = "empty") {
                Text(emptyText, Modifier.fillMaxWidth().padding(24.dp), color = purchaseMuted)
            }
        } else items(rows, key = key) { content(it) }
    }
}

/**
 * One record as a card: title, subtitle and meta lines, an amount and a status on the trailing
 * side, an eyebrow warning above the title, and a leading icon or the initial of [meRef].
 */
@Composable
fun HrRow(
    title: String,
    subtitle: String,
    meta: String? = null,
    amount: String? = null,
    status: String? = null,
    eyebrow: String? = null,
    meRef: String? = null,
    leadingIcon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
) {
    PurchaseCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (leadingIcon != null) Icon(leadingIcon, null, tint = purchasePrimary, modifier = Modifier.size(26.dp))
            else if (!meRef.isNullOrBlank()) Box(
                Modifier.size(34.dp).background(purchasePrimary.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(meRef.trim().take(1), color = purchasePrimary, fontWeight = FontWeight.Bold) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                if (!eyebrow.isNullOrBlank()) Text(eyebrow, color = purchaseDanger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(title, color = purchaseInk, fontWeight = FontWeight.Bold)
                if (subtitle.isNotBlank()) Text(subtitle, color = purchaseMuted, fontSize = 13.sp)
                if (!meta.isNullOrBlank()) Text(meta, color = purchaseMuted, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (!amount.isNullOrBlank()) Text(amount, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                if (!status.isNullOrBlank()) HrPill(status, purchasePrimary)
            }
        }
    }
}

/** A small rounded label in [color]. */
@Composable
fun HrPill(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.12f)) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A labelled total, e.g. the payroll page's basic, allowance and deduction sums. */
@Composable
fun HrFigure(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier.padding(4.dp)) {
        Text(label, color = purchaseMuted, fontSize = 11.sp)
        Text(value, color = purchaseInk, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

/** A plain text input. */
@Composable
fun HrTextField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier.fillMaxWidth(), singleLine: Boolean = true, enabled: Boolean = true) {
    OutlinedTextField(value, onChange, modifier, enabled = enabled, label = { Text(label) }, singleLine = singleLine, minLines = if (singleLine) 1 else 3)
}

/** A choice among fixed [options]; the current value is shown and a tap opens the list. */
@Composable
fun HrChoice(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${selected.ifBlank { "—" }}", color = purchaseInk)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}

/** A text input that also offers the [suggestions] containing what was typed. */
@Composable
fun HrSuggestField(label: String, value: String, suggestions: List<String>, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val shown = suggestions.filter { it.isNotBlank() && it != value && (value.isBlank() || it.contains(value, true)) }.distinct().take(8)
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(value, { onChange(it); open = true }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        DropdownMenu(expanded = open && shown.isNotEmpty(), onDismissRequest = { open = false }) {
            shown.forEach { s -> DropdownMenuItem(text = { Text(s) }, onClick = { open = false; onChange(s) }) }
        }
    }
}

/** A month typed as yyyy-MM; only digits and the dash are kept, at most seven characters. */
@Composable
fun HrMonthField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, { onChange(it.filter { c -> c.isDigit() || c == '-' }.take(7)) }, Modifier.fillMaxWidth(),
        label = { Text(label) }, placeholder = { Text("yyyy-MM") }, singleLine = true)
}

/** A time typed as HH:mm; only digits and the colon are kept, at most five characters. */
@Composable
fun HrTimeField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(value, { onChange(it.filter { c -> c.isDigit() || c == ':' }.take(5)) }, modifier,
        label = { Text(label) }, placeholder = { Text("HH:mm") }, singleLine = true)
}

/**
 * Picks an employee by typing a number or a name; matching employees are offered and the chosen
 * one is handed to [onPick]. With [readOnly] true the field only shows the current employee.
 */
@Composable
fun HrEmployeeField(employees: List<HrEmployee>, employeeNo: String, readOnly: Boolean = false, onPick: (HrEmployee) -> Unit) {
    var text by remember(employeeNo) { mutableStateOf(employees.firstOrNull { it.employeeNo.equals(employeeNo, true) }?.let { "${it.employeeNo} • ${it.fullName}" } ?: employeeNo) }
    var open by remember { mutableStateOf(false) }
    val matches = employees.filter { text.isBlank() || it.employeeNo.contains(text, true) || it.fullName.contains(text, true) }.take(8)
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(text, { text = it; open = true }, Modifier.fillMaxWidth(), enabled = !readOnly, label = { Text("الموظف") }, singleLine = true)
        DropdownMenu(expanded = !readOnly && open && matches.isNotEmpty(), onDismissRequest = { open = false }) {
            matches.forEach { e ->
                DropdownMenuItem(text = { Text("${e.employeeNo} • ${e.fullName}") }, onClick = {
                    open = false; text = "${e.employeeNo} • ${e.fullName}"; onPick(e)
                })
            }
        }
    }
}

/** The form's error line; nothing is shown for a null or blank message. */
@Composable
fun HrError(message: String?) {
    if (!message.isNullOrBlank()) Text(message, color = purchaseDanger, fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

/** Moves the open record to the trash through [onClick]. */
@Composable
fun HrDeleteButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.Delete, null, tint = purchaseDanger)
        Text("حذف", color = purchaseDanger)
    }
}

/** A section heading inside a list, with an optional count after the title. */
@Composable
fun HrSectionTitle(title: String, count: String? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
        if (!count.isNullOrBlank()) Text(count, color = purchaseMuted, fontSize = 12.sp)
    }
}
