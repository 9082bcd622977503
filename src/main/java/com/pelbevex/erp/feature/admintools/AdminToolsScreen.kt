/*
 * Administrative tools: the catalogue grouped by section, and one tool's page built from
 * AdminForms (fields, tables, switches, counters, choices, the AHP matrix and the forecast source
 * and options), its calculation through AdminRunner and the report it returns. Inputs live in
 * AdminWorkspace for the signed-in account, so they survive leaving the page during the session.
 */
package com.pelbevex.erp.feature.admintools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.domain.admintools.AdmText
import com.pelbevex.erp.domain.admintools.AdminCatalog
import com.pelbevex.erp.domain.admintools.AdminFormItem
import com.pelbevex.erp.domain.admintools.AdminForms
import com.pelbevex.erp.domain.admintools.AdminOptions
import com.pelbevex.erp.domain.admintools.AdminReport
import com.pelbevex.erp.domain.admintools.AdminRunner
import com.pelbevex.erp.domain.admintools.AdminTone
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth

/**
 * Sales per calendar month for the last [months] months, oldest first, as ("yyyy-MM", total).
 * Cancelled or returned invoices are left out; months without sales give 0.
 */
internal fun monthlyRevenue(snapshot: NativeErpSnapshot, months: Int): List<Pair<String, Double>> {
    val last = YearMonth.from(LocalDate.now())
    val keys = (months.coerceAtLeast(1) - 1 downTo 0).map { last.minusMonths(it.toLong()).toString() }
    val sums = snapshot.salesInvoices
        .filter { !it.status.contains("ملغ") && !it.status.contains("cancel", true) && !it.status.contains("مرتجع") && !it.status.contains("return", true) }
        .groupBy { it.invoiceDate.take(7) }
        .mapValues { (_, list) -> list.sumOf { it.total } }
    return keys.map { it to (sums[it] ?: 0.0) }
}

private fun toneColor(tone: AdminTone): Color = when (tone) {
    AdminTone.Success -> Color(0xFF15803D)
    AdminTone.Warning -> Color(0xFFB45309)
    AdminTone.Error -> Color(0xFFDC2626)
    AdminTone.Info -> Color(0xFF2563EB)
}

/** [tool] is a tool key; blank shows the catalogue. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminToolsScreen(graph: AppGraph, user: AuthUser?, tool: String, onBack: () -> Unit) {
    var current by remember(tool) { mutableStateOf(tool) }
    val account = user?.id.orEmpty()
    val selected = current.takeIf { k -> AdminCatalog.tools.any { it.key == k } }?.let { AdminCatalog.tool(it) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(selected?.title ?: "الأدوات الإدارية") },
            navigationIcon = {
                IconButton(onClick = { if (selected != null && tool.isBlank()) current = "" else onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع")
                }
            },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (selected == null) {
                AdminCatalog.tools.groupBy { it.group }.forEach { (group, tools) ->
                    Text(group, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    tools.forEach { t ->
                        Card(Modifier.fillMaxWidth().clickable { current = t.key }) {
                            Column(Modifier.padding(12.dp)) {
                                Text(t.title, fontWeight = FontWeight.SemiBold, color = Color(t.tint))
                                Text(t.brief, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            } else {
                Text(selected.summary, style = MaterialTheme.typography.bodySmall)
                ToolPage(graph, user?.tenantId.orEmpty(), account, selected.key)
            }
        }
    }
}

@Composable
private fun ToolPage(graph: AppGraph, tenant: String, account: String, key: String) {
    val store = AdminWorkspace.of(account)
    var inputs by remember(key) { mutableStateOf(store[key] ?: AdminCatalog.defaults(key)) }
    var options by remember(key) { mutableStateOf(AdminWorkspace.options[account] ?: AdminOptions()) }
    var report by remember(key) { mutableStateOf<AdminReport?>(null) }
    var message by remember(key) { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val window = remember { mutableIntStateOf(12) }
    val scope = rememberCoroutineScope()
    fun update(changes: Map<String, String>) {
        inputs = inputs + changes
        store[key] = inputs
    }
    fun setOptions(next: AdminOptions) {
        options = next
        AdminWorkspace.options[account] = next
    }
    AdminForms.form(key, inputs, options).forEach { item ->
        when (item) {
            is AdminFormItem.Fields -> item.fields.forEach { f ->
                OutlinedTextField(inputs[f.key].orEmpty(), { update(mapOf(f.key to it)) }, Modifier.fillMaxWidth(),
                    label = { Text(f.label) }, placeholder = { Text(f.hint) }, singleLine = true)
            }
            is AdminFormItem.Switch -> Row(verticalAlignment = Alignment.CenterVertically) {
                val on = inputs[item.key].equals("True", true)
                Text("${item.label}: ${if (on) item.on else item.off}", Modifier.weight(1f))
                Switch(on, { update(mapOf(item.key to if (it) "True" else "False")) })
            }
            is AdminFormItem.Note -> Text(item.text, style = MaterialTheme.typography.bodySmall)
            is AdminFormItem.Calculate -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item.buttons.forEach { (label, variant) ->
                    Button(onClick = { report = AdminRunner.run(key, inputs, options, variant) }) { Text(label) }
                }
            }
            is AdminFormItem.Table -> {
                Text(item.title, fontWeight = FontWeight.SemiBold)
                item.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                val hs = rememberScrollState()
                Row(Modifier.horizontalScroll(hs)) {
                    Text("", Modifier.width(90.dp))
                    item.columns.forEach { Text(it.header, Modifier.width(100.dp), fontWeight = FontWeight.SemiBold) }
                }
                item.rows.forEachIndexed { r, row ->
                    Row(Modifier.horizontalScroll(hs), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.label(r), Modifier.width(90.dp), style = MaterialTheme.typography.bodySmall)
                        row.forEachIndexed { c, cell ->
                            OutlinedTextField(cell, { v ->
                                update(item.setRows(item.rows.mapIndexed { i, rr -> if (i == r) rr.mapIndexed { j, x -> if (j == c) v else x } else rr }))
                            }, Modifier.width(100.dp), singleLine = true)
                        }
                        if (item.rows.size > item.minRows) TextButton(onClick = { update(item.setRows(item.rows.filterIndexed { i, _ -> i != r })) }) { Text("×") }
                    }
                }
                val add = item.addRow
                if (add != null && item.rows.size < item.maxRows) OutlinedButton(onClick = { update(item.setRows(item.rows + listOf(add()))) }) { Text(item.addLabel) }
            }
            is AdminFormItem.StepsSwitch -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.label, Modifier.weight(1f))
                Switch(options.showSteps, { setOptions(options.copy(showSteps = it)) })
            }
            is AdminFormItem.Counter -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.label}: ${item.value}", Modifier.weight(1f))
                TextButton(enabled = item.value > item.min, onClick = { update(item.apply(item.value - 1)) }) { Text("−") }
                TextButton(enabled = item.value < item.max, onClick = { update(item.apply(item.value + 1)) }) { Text("+") }
            }
            is AdminFormItem.Choice -> {
                Text(item.label, fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    item.options.forEachIndexed { i, o -> FilterChip(selected = i == item.selected, onClick = { update(item.apply(i)) }, label = { Text(o) }) }
                }
            }
            is AdminFormItem.Ahp -> item.matrix.forEachIndexed { r, row ->
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    row.forEachIndexed { c, cell ->
                        OutlinedTextField(cell, { v ->
                            update(mapOf("ahp" to AdmText.joinRows(item.matrix.mapIndexed { i, rr -> if (i == r) rr.mapIndexed { j, x -> if (j == c) v else x } else rr })))
                        }, Modifier.width(80.dp), singleLine = true, enabled = r != c)
                    }
                }
            }
            AdminFormItem.ForecastSource -> Column {
                Text("مصدر البيانات: ${options.forecastSourceName.ifBlank { "إدخال يدوي" }}", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    listOf(6, 12, 24).forEach { m -> FilterChip(selected = window.intValue == m, onClick = { window.intValue = m }, label = { Text("$m شهرًا") }) }
                    OutlinedButton(enabled = !loading.value && tenant.isNotEmpty(), onClick = {
                        scope.launch {
                            loadForecastSource(loading, graph, tenant, window, { message = it }) { values, labels, kind ->
                                update(mapOf("forecast" to AdmText.joinVector(values)))
                                setOptions(options.copy(forecastMonths = labels, forecastSourceName = kind))
                                message = null
                            }
                        }
                    }) { Text("من مبيعات الشركة") }
                }
            }
            AdminFormItem.ForecastOptions -> Column {
                Text("الموسمية", fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AdminForms.seasonChoices.forEach { (label, v) -> FilterChip(selected = options.seasonChoice == v, onClick = { setOptions(options.copy(seasonChoice = v)) }, label = { Text(label) }) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AdminForms.horizons.forEach { h -> FilterChip(selected = options.horizon == h, onClick = { setOptions(options.copy(horizon = h)) }, label = { Text("$h") }) }
                }
            }
        }
    }
    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    report?.let { ReportView(it) }
}

@Composable
private fun ReportView(r: AdminReport) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (r.headline.isNotBlank()) Text(r.headline, color = toneColor(r.tone), fontWeight = FontWeight.Bold)
            r.figures.forEach { (label, value) ->
                Row { Text(label, Modifier.weight(1f)); Text(value, fontWeight = FontWeight.SemiBold) }
            }
            r.tables.forEach { t ->
                Text(t.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                val hs = rememberScrollState()
                Row(Modifier.horizontalScroll(hs)) { t.headers.forEach { Text(it, Modifier.width(100.dp), fontWeight = FontWeight.SemiBold) } }
                t.rows.forEachIndexed { i, row ->
                    Row(Modifier.horizontalScroll(hs)) {
                        row.forEach { Text(it, Modifier.width(100.dp), color = if (i == t.highlight) toneColor(AdminTone.Success) else Color.Unspecified) }
                    }
                }
            }
            if (r.bars.isNotEmpty()) {
                Text(r.barsTitle, fontWeight = FontWeight.SemiBold)
                val max = r.bars.maxOf { kotlin.math.abs(it.value) }.coerceAtLeast(1e-9)
                r.bars.forEach { b ->
                    Text("${b.label}: ${b.caption}", style = MaterialTheme.typography.bodySmall)
                    androidx.compose.material3.LinearProgressIndicator(progress = { (kotlin.math.abs(b.value) / max).toFloat() }, modifier = Modifier.fillMaxWidth())
                }
            }
            r.steps.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            r.notes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
