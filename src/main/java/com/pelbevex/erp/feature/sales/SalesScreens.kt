/*
 * The sales screens the app's navigation opens: the sales hub (figures of the period and a quick
 * cash sale), the invoice list with print and share, the cancelled invoices, the period report,
 * sales by product, cashier custody and promotions. Every screen reads the tenant snapshot through
 * the sync repository and writes through it.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePicker
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.rememberOpsSnapshot
import com.pelbevex.erp.feature.purchases.reloadOps
import kotlinx.coroutines.launch
import java.time.LocalDate

/** Invoices whose status marks them cancelled. */
internal fun SalesInvoice.isCancelled(): Boolean =
    status.contains("ملغ") || status.contains("cancel", ignoreCase = true) || status.contains("void", ignoreCase = true)

/**
 * One row per product code sold or returned in the period, with cancelled invoices left out.
 * Example: sold 10 for 500 and returned 2 for 100 give net quantity 8 and net sales 400. Rows are
 * ordered by net sales, largest first.
 */
internal fun productSalesRows(snapshot: NativeErpSnapshot, period: SalesPeriod): List<ProductSalesRow> {
    val invoices = snapshot.salesInvoices.filter { !it.isCancelled() && period.contains(it.invoiceDate) }
    // Returns are picked by their own return date, whatever the period of the original invoice.
    val returns = snapshot.salesReturns.filter { period.contains(it.returnDate) }
    // If codes repeat, the last product wins. The Arabic name is used, else the English one.
    val names = snapshot.products.associate { it.code to it.arabicName.ifBlank { it.englishName } }
    val sold = invoices.flatMap { it.lines }.groupBy { it.productCode }
    val back = returns.flatMap { it.lines }.groupBy { it.productCode }
    // The union of two key sets, so each code appears once, including products that were only
    // returned.
    return (sold.keys + back.keys).map { code ->
        val s = sold[code].orEmpty()
        val r = back[code].orEmpty()
        val soldQty = s.sumOf { it.quantity }
        val returnedQty = r.sumOf { it.quantity }
        val gross = s.sumOf { it.lineTotal }
        val returnsValue = r.sumOf { it.lineTotal }
        // The name comes from the first sold line's productName, else the catalog name, else the
        // code. A returns-only product starts from the catalog.
        ProductSalesRow(code, s.firstOrNull()?.productName ?: names[code] ?: code, soldQty, returnedQty, soldQty - returnedQty, gross, returnsValue, gross - returnsValue)
    }.sortedByDescending { it.netSales }
}

/** Cash is what the cashier holds; card and transfer payments are electronic; credit is what remains unpaid. */
internal fun cashierCustodyRows(snapshot: NativeErpSnapshot, period: SalesPeriod): List<CashierCustodyRow> {
    // Figures per cashier for non-cancelled invoices in the period. Cash here means cash in hand,
    // so only cash returns reduce what the cashier should hold.
    val invoices = snapshot.salesInvoices.filter { !it.isCancelled() && period.contains(it.invoiceDate) }
    // Covers every invoice, cancelled or outside the period, so a return in the period still finds
    // its original invoice. If invoice numbers repeat, the last one wins.
    val byNo = snapshot.salesInvoices.associateBy { it.invoiceNo }
    val returns = snapshot.salesReturns.filter { period.contains(it.returnDate) }
    // A blank payment method counts as cash, as do the Arabic cash words and "cash" in any case.
    fun cash(method: String) = method.isBlank() || method.contains("نقد") || method.contains("كاش") || method.contains("cash", true)
    // Blank cashiers share one placeholder label. The return match below uses the same label, so
    // their returns land in the same group.
    return invoices.groupBy { it.cashier.ifBlank { "بدون كاشير" } }.map { (cashier, rows) ->
        val cashCollected = rows.filter { cash(it.paymentMethod) }.sumOf { it.paidAmount }
        val electronic = rows.filterNot { cash(it.paymentMethod) }.sumOf { it.paidAmount }
        // Credit adds each invoice's unpaid remainder, clamping negative remainders to zero.
        val credit = rows.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        // A return counts only if its original invoice is found, belongs to this cashier and was
        // paid in cash. Returns whose original invoice is missing count nowhere.
        val cashReturns = returns.filter { r -> byNo[r.originalInvoiceNo]?.let { it.cashier.ifBlank { "بدون كاشير" } == cashier && cash(it.paymentMethod) } == true }.sumOf { it.total }
        // Expected custody is cash collected minus cash returns: 1,000 collected and 150 returned
        // leave 850. The last figure is the total of all this cashier's invoices.
        CashierCustodyRow(cashier, rows.size, cashCollected, electronic, credit, cashReturns, cashCollected - cashReturns, rows.sumOf { it.total })
    }.sortedByDescending { it.expectedCustody }
}

/**
 * Shared frame for the sales screens. It loads the tenant snapshot, reloads it on refresh and
 * calls body only once a snapshot exists. body also gets the snapshot state, so writes can publish
 * the snapshot the repository returns.
 */
@Composable
private fun SalesPage(
    title: String,
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    body: LazyListScope.(NativeErpSnapshot, MutableState<NativeErpSnapshot?>) -> Unit,
) {
    val tenant = user?.tenantId.orEmpty()
    val snapshot = rememberOpsSnapshot(graph, tenant)
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The refresh flag is set synchronously before launching, so the button disables at once.
    ErpListPage(title, onBack, refreshing, {
        refreshing = true
        // reloadOps returns the notice to show, or null, and the flag clears once the reload
        // returns.
        scope.launch { notice = reloadOps(graph, tenant, snapshot, refresh = true); refreshing = false }
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The notice stays until the next refresh replaces or clears it.
            notice?.let { item { PurchaseNotice(it) } }
            val current = snapshot.value
            // While loading, the list holds only the notice and the loading line.
            if (current == null) item { EmptyLine("جارٍ تحميل البيانات…") } else body(current, snapshot)
        }
    }
}

/**
 * Sales hub with today and this-month figures, links to other screens, the latest invoices and a
 * dialog for a new invoice.
 */
@Composable
fun SalesScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onInvoices: () -> Unit,
    onReport: () -> Unit,
    onPointOfSale: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds the page's snapshot state while the dialog is open; null hides it. It is the only way
    // out of the body lambda to the state that SalesPage owns.
    var selling by remember { mutableStateOf<MutableState<NativeErpSnapshot?>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    SalesPage("المبيعات", graph, user, onBack) { snapshot, state ->
        val today = snapshot.salesInvoices.filter { !it.isCancelled() && SalesPeriod.Today.contains(it.invoiceDate) }
        val month = snapshot.salesInvoices.filter { !it.isCancelled() && SalesPeriod.ThisMonth.contains(it.invoiceDate) }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                FigureTile("مبيعات اليوم", pMoney(today.sumOf { it.total }), Modifier.weight(1f))
                FigureTile("فواتير اليوم", today.size.toString(), Modifier.weight(1f))
                FigureTile("هذا الشهر", pMoney(month.sumOf { it.total }), Modifier.weight(1f))
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                PurchaseAction("نقطة البيع", Icons.Default.PointOfSale, Modifier.weight(1f), onPointOfSale)
                PurchaseAction("الفواتير", Icons.Default.ReceiptLong, Modifier.weight(1f), onInvoices)
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                PurchaseAction("تقرير المبيعات", Icons.Default.Share, Modifier.weight(1f), onReport)
                // Opening the dialog stores the state, so the new invoice can publish the snapshot
                // that comes back.
                PurchaseAction("فاتورة جديدة", Icons.Default.Add, Modifier.weight(1f)) { selling = state }
            }
        }
        message?.let { item { PurchaseNotice(it) } }
        item { Text("آخر الفواتير", color = purchaseInk, fontWeight = FontWeight.Bold) }
        // The latest ten invoices by invoiceDate text, cancelled ones included. Text order is
        // chronological only for ISO-style dates.
        items(snapshot.salesInvoices.sortedByDescending { it.invoiceDate }.take(10), key = { it.invoiceNo }) { InvoiceCard(it) }
    }
    // The dialog is drawn only while selling is set and its state holds a loaded snapshot.
    val state = selling ?: return
    val snapshot = state.value ?: return
    NewSalesInvoiceDialog(snapshot, { selling = null }) { customerCode, lines, method ->
        selling = null
        scope.launch {
            val tenant = user?.tenantId.orEmpty()
            runCatching {
                graph.nativeSyncRepository.createSalesInvoice(
                    tenant,
                    snapshot.customers.firstOrNull { it.code == customerCode },
                    lines,
                    method,
                    user?.fullName.orEmpty(),
                    "",
                    emptyMap(),
                    "",
                )
            }.onSuccess { (invoice, next) ->
                state.value = next
                message = "تم إصدار الفاتورة ${invoice.invoiceNo} بقيمة ${pMoney(invoice.total)}."
            }.onFailure { message = it.message ?: "تعذر إصدار الفاتورة." }
        }
    }
}

/** A cash or credit sale of one or more products typed by code or barcode with their quantities. */
@Composable
private fun NewSalesInvoiceDialog(
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onSave: (customerCode: String, lines: List<Pair<Product, Double>>, method: String) -> Unit,
) {
    // The cash customer label is both the default and the first picker entry.
    var customer by remember { mutableStateOf("عميل نقدي") }
    var method by remember { mutableStateOf("نقدي") }
    var code by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("1") }
    var lines by remember { mutableStateOf(listOf<Pair<Product, Double>>()) }
    // Customers are labelled by Arabic name, else code. The confirm button maps the chosen label
    // back with the same expression.
    val customerNames = listOf("عميل نقدي") + snapshot.customers.map { it.arabicName.ifBlank { it.code } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("فاتورة مبيعات جديدة") },
        text = {
            androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PurchasePicker("العميل", customer, customerNames, { customer = it })
                PurchaseChips(listOf("نقدي", "بطاقة", "آجل"), method, { method = it })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Trimmed on every edit, so scanned or pasted codes lose surrounding spaces.
                    OutlinedTextField(code, { code = it.trim() }, Modifier.weight(2f), label = { Text("كود أو باركود") }, singleLine = true)
                    // Only digits and dots survive. A value such as "1.2.3" still passes, but it
                    // parses to null, counts as 0 and is not added.
                    OutlinedTextField(qty, { qty = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.weight(1f), label = { Text("الكمية") }, singleLine = true)
                }
                // The first product whose code matches ignoring case, or whose barcode matches
                // exactly. Adding the same product twice makes two separate lines.
                TextButton(onClick = {
                    val product = snapshot.products.firstOrNull { it.code.equals(code, true) || it.barcode == code }
                    val q = qty.toDoubleOrNull() ?: 0.0
                    if (product != null && q > 0) { lines = lines + (product to q); code = ""; qty = "1" }
                }) { Text("إضافة الصنف") }
                // The preview multiplies retail price by quantity: 3 × 2.5 shows 7.5.
                lines.forEach { (p, q) -> Text("${p.arabicName.ifBlank { p.code }} × ${pQty(q)} = ${pMoney(p.retailPrice * q)}", color = purchaseInk) }
            }
        },
        confirmButton = {
            Button(onClick = {
                val customerCode = snapshot.customers.firstOrNull { it.arabicName.ifBlank { it.code } == customer }?.code.orEmpty()
                onSave(customerCode, lines, method)
            }, enabled = lines.isNotEmpty()) { Text("إصدار") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

/**
 * Shared invoice card with number, customer, date, status and amounts, plus an optional row of
 * action buttons.
 */
@Composable
private fun InvoiceCard(invoice: SalesInvoice, actions: @Composable () -> Unit = {}) {
    PurchaseCard {
        Row {
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                Text(invoice.invoiceNo, color = purchaseInk, fontWeight = FontWeight.Bold)
                // take(10) keeps the date part of a longer timestamp. A blank customer shows as
                // the cash customer.
                Text("${invoice.customerName.ifBlank { "عميل نقدي" }} • ${invoice.invoiceDate.take(10)}", color = purchaseMuted)
            }
            // A blank status shows the default pill label.
            PurchaseStatusPill(invoice.status.ifBlank { "مرحّلة" })
        }
        Row {
            PurchaseFigure("الإجمالي", pMoney(invoice.total), Modifier.weight(1f), emphasize = true)
            PurchaseFigure("المدفوع", pMoney(invoice.paidAmount), Modifier.weight(1f))
            PurchaseFigure("الدفع", invoice.paymentMethod.ifBlank { "-" }, Modifier.weight(1f))
        }
        Row { actions() }
    }
}

/**
 * Non-cancelled invoices in the chosen period, filtered by search, each with print and share
 * actions.
 */
@Composable
fun SalesInvoicesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var period by remember { mutableStateOf(SalesPeriod.ThisMonth) }
    SalesPage("فواتير المبيعات", graph, user, onBack) { snapshot, _ ->
        val store = snapshot.onlineStoreProfiles.firstOrNull()
        // The search matches the invoice number or customer name, ignoring case, and a blank query
        // keeps all invoices. Results are newest first.
        val shown = snapshot.salesInvoices.filter {
            !it.isCancelled() && period.contains(it.invoiceDate) &&
                (query.isBlank() || it.invoiceNo.contains(query, true) || it.customerName.contains(query, true))
        }.sortedByDescending { it.invoiceDate }
        item { PurchaseSearchBox(query, { query = it }, "ابحث برقم الفاتورة أو العميل") }
        // Titles come from SalesPeriod.entries, so the lookup back from a chip title always finds
        // its entry.
        item { PurchaseChips(SalesPeriod.entries.map { it.title }, period.title, { t -> period = SalesPeriod.entries.first { it.title == t } }) }
        // The figure totals only the invoices currently shown, so it follows both the search and
        // the period.
        item { FigureTile("إجمالي المعروض", pMoney(shown.sumOf { it.total }), Modifier.fillMaxWidth()) }
        if (shown.isEmpty()) item { EmptyLine("لا توجد فواتير في هذه الفترة.") }
        items(shown, key = { it.invoiceNo }) { invoice ->
            InvoiceCard(invoice) {
                IconButton(onClick = PrintSalesInvoiceAction(invoice, context, scope, snapshot, user, store)) { Icon(Icons.Default.Print, "طباعة") }
                IconButton(onClick = ShareSalesInvoiceAction(invoice, scope, snapshot, user, store, context)) { Icon(Icons.Default.Share, "مشاركة") }
            }
        }
    }
}

/**
 * Cancelled invoices only, across all periods until another period is chosen.
 */
@Composable
fun CancelledSalesInvoicesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    var period by remember { mutableStateOf(SalesPeriod.All) }
    SalesPage("الفواتير الملغاة", graph, user, onBack) { snapshot, _ ->
        val shown = snapshot.salesInvoices.filter { it.isCancelled() && period.contains(it.invoiceDate) }
        item { PurchaseChips(SalesPeriod.entries.map { it.title }, period.title, { t -> period = SalesPeriod.entries.first { it.title == t } }) }
        if (shown.isEmpty()) item(content = NoInvoicesLine)
        items(shown, key = { it.invoiceNo }) { InvoiceCard(it) }
    }
}

/**
 * Builds the shareable sales report: one row per non-cancelled invoice in the period, oldest
 * first, then a total row. Net is sales minus returns: 2,000 in sales and 300 in returns give
 * 1,700.
 */
internal fun salesReport(snapshot: NativeErpSnapshot, period: SalesPeriod): PelbevexReport {
    val invoices = snapshot.salesInvoices.filter { !it.isCancelled() && period.contains(it.invoiceDate) }
    // Returns are chosen by return date alone, whatever invoice they came from.
    val returns = snapshot.salesReturns.filter { period.contains(it.returnDate) }
    val rows = invoices.sortedBy { it.invoiceDate }.map {
        ReportRow(listOf(it.invoiceNo, it.invoiceDate.take(10), it.customerName.ifBlank { "عميل نقدي" }, pMoney(it.vatTotal), pMoney(it.total)))
    } + ReportRow(listOf("الإجمالي", "", "", pMoney(invoices.sumOf { it.vatTotal }), pMoney(invoices.sumOf { it.total })), RowStyle.Total)
    return PelbevexReport(
        title = "تقرير المبيعات",
        period = period.title,
        kpis = listOf(
            ReportKpi("عدد الفواتير", invoices.size.toString()),
            ReportKpi("المبيعات", pMoney(invoices.sumOf { it.total })),
            ReportKpi("المرتجعات", pMoney(returns.sumOf { it.total })),
            ReportKpi("الصافي", pMoney(invoices.sumOf { it.total } - returns.sumOf { it.total })),
        ),
        sections = listOf(ReportSection.Table("الفواتير", listOf(col("الرقم", 1.2f), col("التاريخ", 1f), col("العميل", 1.8f), col("الضريبة", 1f, true), col("الإجمالي", 1.1f, true)), rows)),
        code = "SALES",
    )
}

/**
 * Period sales report on screen, sharing the report it shows.
 */
@Composable
fun SalesReportScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    var period by remember { mutableStateOf(SalesPeriod.ThisMonth) }
    SalesPage("تقرير المبيعات", graph, user, onBack) { snapshot, _ ->
        val report = salesReport(snapshot, period)
        // Registered while this item is composed. ShareablePage clears the builder when the item
        // is disposed.
        item { ShareablePage { salesReport(snapshot, period) } }
        item { PurchaseChips(SalesPeriod.entries.map { it.title }, period.title, { t -> period = SalesPeriod.entries.first { it.title == t } }) }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                // The first two KPIs (count and sales) go on one row, and the rest on the next.
                report.kpis.take(2).forEach { FigureTile(it.label, it.value, Modifier.weight(1f)) }
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                report.kpis.drop(2).forEach { FigureTile(it.label, it.value, Modifier.weight(1f)) }
            }
        }
        // Totals per payment method, with a blank method grouped as cash, largest first.
        val byMethod = snapshot.salesInvoices.filter { !it.isCancelled() && period.contains(it.invoiceDate) }
            .groupBy { it.paymentMethod.ifBlank { "نقدي" } }.map { (k, v) -> k to v.sumOf { it.total } }.sortedByDescending { it.second }
        // The bars share the sum of all methods as their total, so their fills add up to one full
        // bar.
        if (byMethod.isNotEmpty()) item { ChartCard("حسب طريقة الدفع", period.title) { ShareBars(byMethod, byMethod.sumOf { it.second }) } }
    }
}

@Composable
fun ProductSalesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    var period by remember { mutableStateOf(SalesPeriod.ThisMonth) }
    SalesPage("مبيعات الأصناف", graph, user, onBack) { snapshot, _ ->
        val rows = productSalesRows(snapshot, period)
        item { PurchaseChips(SalesPeriod.entries.map { it.title }, period.title, { t -> period = SalesPeriod.entries.first { it.title == t } }) }
        if (rows.isEmpty()) item(content = NoSalesItemsLine)
        items(rows, key = { it.code }) { row ->
            PurchaseCard {
                Text(row.name, color = purchaseInk, fontWeight = FontWeight.Bold)
                Row {
                    PurchaseFigure("المباع", pQty(row.soldQty), Modifier.weight(1f))
                    PurchaseFigure("المرتجع", pQty(row.returnedQty), Modifier.weight(1f))
                    // The net figure gets slightly more width than the two quantity figures.
                    PurchaseFigure("صافي المبيعات", pMoney(row.netSales), Modifier.weight(1.2f), emphasize = true)
                }
            }
        }
    }
}

/**
 * Cash custody per cashier, for today until another period is chosen.
 */
@Composable
fun CashierCustodyScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    var period by remember { mutableStateOf(SalesPeriod.Today) }
    SalesPage("عهدة الكاشير", graph, user, onBack) { snapshot, _ ->
        val rows = cashierCustodyRows(snapshot, period)
        item { PurchaseChips(SalesPeriod.entries.map { it.title }, period.title, { t -> period = SalesPeriod.entries.first { it.title == t } }) }
        item { Row(content = ErpPageHint) }
        if (rows.isEmpty()) item(content = NoMovementsLine)
        // Cashier labels are unique after grouping, so they are safe to use as keys.
        items(rows, key = { it.cashier }) { row -> PurchaseCard { CashierCustodyRowColumnContent(row) } }
    }
}

@Composable
fun PromotionsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val editor = remember { mutableStateOf<PromotionRule?>(null) }
    val creating = remember { mutableStateOf(false) }
    // System owners and tenant owners can always manage promotions. Other users need the promotion
    // permission.
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true || com.pelbevex.erp.feature.common.hasPermission(user, "CanManagePromotions")
    SalesPage("العروض والخصومات", graph, user, onBack) { loaded, state ->
        val snapshotState = mutableStateOf(loaded)
        fun publish() { state.value = snapshotState.value }
        if (message.value.isNotBlank()) item { PurchaseNotice(message.value) }
        if (canManage) item {
            PurchaseAction("عرض جديد", Icons.Default.Add, Modifier.fillMaxWidth()) {
                creating.value = true
                // One more than the larger of the promotion count and the highest numeric PR-
                // suffix: PR-3 and PR-7 among two promotions give PR-8. Suffixes that are not
                // numbers are ignored.
                val nextNo = maxOf(loaded.promotions.size, loaded.promotions.mapNotNull { it.promotionNo.removePrefix("PR-").toIntOrNull() }.maxOrNull() ?: 0) + 1
                // A new draft targets all items at 10% off, from today for 30 days.
                editor.value = PromotionRule("PR-" + nextNo, "", "all", emptyList(), 10.0, LocalDate.now().toString(), LocalDate.now().plusDays(30).toString())
            }
        }
        if (loaded.promotions.isEmpty()) item { EmptyLine("لا توجد عروض بعد.") }
        items(loaded.promotions, key = { it.promotionNo }) { promotion ->
            PurchaseCard {
                Row {
                    androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                        Text(promotion.name.ifBlank { promotion.promotionNo }, color = purchaseInk, fontWeight = FontWeight.Bold)
                        Text("خصم ${pMoney(promotion.discountPercent)}% • ${promotion.startDate} → ${promotion.endDate}", color = purchaseMuted)
                    }
                    // The toggle runs the update task, then publishes its result. It stays
                    // disabled for users who cannot manage promotions.
                    Switch(promotion.active, { on -> scope.launch { UpdatePromotionTask(promotion, graph, tenant, snapshotState, message).run(on); publish() } }, enabled = canManage)
                }
                if (canManage) Row {
                    IconButton(onClick = EditPromotionAction(promotion, editor)) { Icon(Icons.Default.Edit, "تعديل") }
                    // Delete runs, then publishes the snapshot state the task left.
                    IconButton(onClick = { scope.launch { DeletePromotionTask(graph, tenant, promotion, snapshotState, message).run(); publish() } }) { Icon(Icons.Default.Delete, "حذف") }
                }
            }
        }
        // The editor dialog is placed as a list item whenever a draft exists, both for editing and
        // for creating.
        editor.value?.let { draft ->
            item {
                // Dismissing clears both the draft and the creating flag.
                PromotionEditor(draft, { editor.value = null; creating.value = false }) { edited ->
                    scope.launch { SavePromotionTask(graph, tenant, edited, snapshotState, creating, editor, message).run(); publish() }
                }
            }
        }
    }
}

@Composable
private fun PromotionEditor(draft: PromotionRule, onDismiss: () -> Unit, onSave: (PromotionRule) -> Unit) {
    // Each field is keyed on draft, so opening another promotion reseeds every field.
    var name by remember(draft) { mutableStateOf(draft.name) }
    var percent by remember(draft) { mutableStateOf(draft.discountPercent.toString()) }
    var start by remember(draft) { mutableStateOf(draft.startDate) }
    var end by remember(draft) { mutableStateOf(draft.endDate) }
    var targets by remember(draft) { mutableStateOf(draft.targets.joinToString(",")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("العرض") },
        text = {
            androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("الاسم") }, singleLine = true)
                // Only digits and dots are kept. Text that does not parse is saved as 0.0.
                OutlinedTextField(percent, { percent = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text("نسبة الخصم %") }, singleLine = true)
                // Comma-separated codes. On save, they are trimmed and empty entries dropped, and
                // the target type becomes products.
                OutlinedTextField(targets, { targets = it }, label = { Text("أكواد الأصناف") }, singleLine = true)
                OutlinedTextField(start, { start = it }, label = { Text("من") }, singleLine = true)
                OutlinedTextField(end, { end = it }, label = { Text("إلى") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = {
                val codes = targets.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                onSave(draft.copy(name = name.trim(), discountPercent = percent.toDoubleOrNull() ?: 0.0, startDate = start, endDate = end,
                    targets = codes, targetType = "products"))
            }, enabled = name.isNotBlank()) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}
