/*
 * Reports and analytics over the company's local snapshot: the last six months of sales,
 * purchases and their difference, the items at or under their reorder level, and the largest
 * customer and supplier balances. Each report can be shared as plain text.
 */
package com.pelbevex.erp.feature.reports

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.PelbevexTopBar
import com.pelbevex.erp.feature.common.money
import java.time.YearMonth

/** One report: a title, its rows of label and value, and a closing line. */
internal data class Report(val title: String, val rows: List<Pair<String, String>>, val footer: String = "")

/** The reports of [snapshot], with months counted back from [month]. */
internal fun reports(snapshot: NativeErpSnapshot, month: YearMonth): List<Report> {
    /**
     * Six months oldest first, ending with the given month: for month M the list is M-5, M-4 …
     * M-1, M.
     */
    val months = (5 downTo 0).map { month.minusMonths(it.toLong()) }
    /**
     * Each entry becomes (month key, sales total, purchases total). A month with no matching
     * invoices gives 0.0 for both totals and still appears as a row.
     */
    val monthly = months.map { m ->
        val key = m.toString()
        // YearMonth.toString gives the ISO "yyyy-MM" form, so an invoice counts only when its
        // invoiceDate text begins with that prefix. Dates stored in any other format never match
        // any month.
        val sales = snapshot.salesInvoices.filter { it.invoiceDate.startsWith(key) }.sumOf { it.total }
        val purchases = snapshot.purchaseInvoices.filter { it.invoiceDate.startsWith(key) }.sumOf { it.total }
        // The footer below subtracts third from second, so the order of this triple must stay
        // sales first, then purchases.
        Triple(key, sales, purchases)
    }
    /**
     * Only tracked items with a positive reorder level count, and a quantity equal to the level is
     * included. Sorting by quantity minus level puts the deepest shortfall first: quantity 2 at
     * level 10 (−8) comes before quantity 5 at level 5 (0).
     */
    val low = snapshot.products.filter { it.trackInventory && it.reorderLevel > 0 && it.quantity <= it.reorderLevel }
        .sortedBy { it.quantity - it.reorderLevel }
    /**
     * The four reports come in a fixed order, and their titles differ because the screen uses them
     * as list keys. For customers and suppliers, only positive balances are listed, capped at the
     * ten largest. The total clamps negatives to zero, so it covers every positive balance,
     * including those beyond the top ten.
     */
    return listOf(
        Report(
            "المبيعات والمشتريات الشهرية",
            monthly.map { (m, s, p) -> m to "${money(s)} / ${money(p)}" },
            "الفرق للفترة: ${money(monthly.sumOf { it.second - it.third })}",
        ),
        Report(
            "أصناف عند حد الطلب أو دونه",
            low.map { it.arabicName.ifBlank { it.code } to "${it.quantity} / ${it.reorderLevel}" },
            "${low.size} صنف",
        ),
        Report(
            "أكبر أرصدة العملاء",
            snapshot.customers.filter { it.balance > 0 }.sortedByDescending { it.balance }.take(10).map { it.arabicName to money(it.balance) },
            "الإجمالي: ${money(snapshot.customers.sumOf { it.balance.coerceAtLeast(0.0) })}",
        ),
        Report(
            "أكبر أرصدة الموردين",
            snapshot.suppliers.filter { it.balance > 0 }.sortedByDescending { it.balance }.take(10).map { it.arabicName to money(it.balance) },
            "الإجمالي: ${money(snapshot.suppliers.sumOf { it.balance.coerceAtLeast(0.0) })}",
        ),
    )
}

/** The report as shareable text. */
internal fun Report.asText(): String =
    (listOf(title) + rows.map { (label, value) -> "$label: $value" } + listOfNotNull(footer.ifBlank { null })).joinToString("\n")

/**
 * Shows the reports for the signed-in user's tenant, with a share button on each report. The data
 * is taken from an immediate peek, then a cached read, then every later snapshot the repository
 * emits.
 */
@Composable
fun ReportsScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val tenant = user?.tenantId.orEmpty()
    // Keyed on tenant, so a different tenant resets the state. The synchronous peek lets the first
    // frame show data when a snapshot is already in memory.
    var snapshot by remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    LaunchedEffect(tenant) {
        // The cached read runs only when the peek gave nothing. Any failure is swallowed and
        // leaves null, so the loading line stays until the observed flow emits.
        if (snapshot == null) snapshot = runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.getOrNull()
        // collect suspends for the life of the effect, and each emitted snapshot replaces the
        // shown one. Compose cancels it when the tenant changes or the screen leaves composition.
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // Copied to a local val so the null check and the remembered computation see one stable value
    // instead of the delegated property.
    val current = snapshot
    // Recomputed only when the snapshot instance changes. YearMonth.now() is read at that moment,
    // so crossing into a new month does not shift the window until another snapshot arrives.
    val list = remember(current) { current?.let { reports(it, YearMonth.now()) }.orEmpty() }
    Scaffold(topBar = { PelbevexTopBar("التقارير", onBack) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The list is empty exactly when there is no snapshot, so only the loading line shows
            // then.
            if (current == null) item { Text("جارٍ تحميل البيانات…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Titles are the keys, which relies on reports() giving each report a distinct title.
            items(list, key = { it.title }) { report ->
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
                    // The card holds the header row, then one line per row (or a placeholder),
                    // then the footer.
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(report.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Shares asText() as plain text through a chooser titled with the
                            // report. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
                            // non-activity context. runCatching drops failures such as no app
                            // accepting the intent.
                            IconButton(onClick = {
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report.asText())
                                runCatching { context.startActivity(Intent.createChooser(send, report.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            }) { Icon(Icons.Default.Share, "مشاركة") }
                        }
                        // The footer still shows under this placeholder, so an empty low-stock
                        // report reads as a zero count.
                        if (report.rows.isEmpty()) Text("لا بيانات.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        report.rows.forEach { (label, value) ->
                            Row(Modifier.fillMaxWidth()) {
                                // The weighted label takes the leftover width and is cut to one
                                // line, so the value beside it always keeps its full width.
                                Text(label, modifier = Modifier.weight(1f), maxLines = 1)
                                Text(value, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // Matches asText(), which also leaves out a blank footer.
                        if (report.footer.isNotBlank()) Text(report.footer, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
