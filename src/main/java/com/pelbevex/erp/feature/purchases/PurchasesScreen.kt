/*
 * Purchases: the hub (figures, the latest invoices and the ways into suppliers, items, stock,
 * item requests and reports), the purchase invoice entry (supplier, lines with units and VAT,
 * expenses and payment, posted through the sync repository, with print and share), and the
 * procurement pages that the supply routes open (imports, landed costs, expenses, smart
 * recommendations, quantities and supplier scorecards).
 */
package com.pelbevex.erp.feature.purchases

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RequestPage
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ProcurementInventoryProjection
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.model.ImportStatus
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.purchaseCosts
import com.pelbevex.erp.data.smartRecommendations
import com.pelbevex.erp.data.suppliers
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.hasPermission
import kotlinx.coroutines.launch
import java.time.LocalDate

/** The procurement tabs of the SupplyInventoryOps route; any other tab is a supply page. */
val ProcurementPageKeys: Set<String> = setOf("Imports", "PurchaseCosts", "Expenses", "Recommendations", "Quantities", "Suppliers")

/**
 * Titles for the tabs in ProcurementPageKeys. ProcurementScreen falls back to the general
 * purchases title when a tab has no entry here.
 */
private val procurementTitles = mapOf(
    "Imports" to "شحنات الاستيراد", "PurchaseCosts" to "تكلفة المشتريات", "Expenses" to "مصاريف المشتريات",
    "Recommendations" to "توصيات الشراء الذكية", "Quantities" to "تحليل الكميات", "Suppliers" to "تحليل الموردين",
)

/**
 * System owners, tenant owners and users holding either purchase permission may post invoices,
 * edit or delete shipments and create requisitions. A null user gets false.
 */
private fun canBuy(user: AuthUser?) =
    user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanApprovePurchaseOrder") || hasPermission(user, "CanCreatePurchaseInvoice")

/**
 * The frame shared by every page in this file. It loads the tenant snapshot through
 * rememberOpsSnapshot and shows a loading row while the snapshot is null. Once it is loaded, body
 * adds its rows. body receives the loaded snapshot, the state holder (so a save can replace the
 * snapshot with the one the repository returns) and a notify callback that sets the notice at the
 * top.
 */
@Composable
private fun PurchasePage(
    title: String,
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    actions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {},
    fab: @Composable () -> Unit = {},
    body: LazyListScope.(NativeErpSnapshot, androidx.compose.runtime.MutableState<NativeErpSnapshot?>, (String) -> Unit) -> Unit,
) {
    val tenant = user?.tenantId.orEmpty()
    val snapshot = rememberOpsSnapshot(graph, tenant)
    var notice by remember { mutableStateOf<String?>(null) }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(title, onBack, actions) }, floatingActionButton = fab) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The notice stays until notify sets another one; nothing here clears it.
            notice?.let { item { PurchaseNotice(it) } }
            val current = snapshot.value
            if (current == null) item { PurchaseEmpty("جارٍ تحميل البيانات…") } else body(current, snapshot) { notice = it }
        }
    }
}

/**
 * Shows the supplier name or code, the invoice number, the date cut to its first ten characters,
 * and a status pill that shows "posted" when the status is blank. Then come total, paid and
 * remaining, and an optional row of actions.
 */
@Composable
private fun PurchaseInvoiceCard(invoice: PurchaseInvoice, actions: @Composable () -> Unit = {}) {
    PurchaseCard {
        Row {
            Column(Modifier.weight(1f)) {
                Text(invoice.supplierName.ifBlank { invoice.supplierCode }, color = purchaseInk, fontWeight = FontWeight.Bold)
                Text("${invoice.invoiceNo} • ${invoice.invoiceDate.take(10)}", color = purchaseMuted)
            }
            PurchaseStatusPill(invoice.status.ifBlank { "مرحّلة" })
        }
        Row {
            PurchaseFigure("الإجمالي", pMoney(invoice.total), Modifier.weight(1f), emphasize = true)
            PurchaseFigure("المدفوع", pMoney(invoice.paidAmount), Modifier.weight(1f))
            PurchaseFigure("المتبقي", pMoney(invoice.remainingAmount), Modifier.weight(1f))
        }
        Row { actions() }
    }
}

@Composable
fun PurchasesScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onSuppliers: () -> Unit,
    onProducts: () -> Unit,
    onInventory: () -> Unit,
    onItemRequests: () -> Unit,
    onReports: () -> Unit,
) {
    // The month figures compare the first seven characters of invoiceDate (year and month) with
    // those of today's ISO date. The amount owed to suppliers sums remainingAmount over all
    // invoices, not just this month's.
    PurchasePage("المشتريات", graph, user, onBack) { snapshot, _, _ ->
        val month = snapshot.purchaseInvoices.filter { it.invoiceDate.take(7) == LocalDate.now().toString().take(7) }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                PurchaseFigure("مشتريات الشهر", pMoney(month.sumOf { it.total }), Modifier.weight(1f), emphasize = true)
                PurchaseFigure("فواتير الشهر", month.size.toString(), Modifier.weight(1f))
                PurchaseFigure("مستحق للموردين", pMoney(snapshot.purchaseInvoices.sumOf { it.remainingAmount }), Modifier.weight(1f))
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                PurchaseAction("الموردون", Icons.Default.LocalShipping, Modifier.weight(1f), onSuppliers)
                PurchaseAction("الأصناف", Icons.Default.Inventory2, Modifier.weight(1f), onProducts)
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                PurchaseAction("المخزون", Icons.Default.Inventory, Modifier.weight(1f), onInventory)
                PurchaseAction("طلبات الأصناف", Icons.Default.RequestPage, Modifier.weight(1f), onItemRequests)
                PurchaseAction("التقارير", Icons.Default.Assessment, Modifier.weight(1f), onReports)
            }
        }
        item { Text("آخر فواتير الشراء", color = purchaseInk, fontWeight = FontWeight.Bold) }
        if (snapshot.purchaseInvoices.isEmpty()) item { PurchaseEmpty("لا توجد فواتير شراء بعد.") }
        // Shows the fifteen latest invoices by invoiceDate compared as text, which matches date
        // order for ISO strings. Invoice numbers serve as LazyColumn keys, which must be unique.
        items(snapshot.purchaseInvoices.sortedByDescending { it.invoiceDate }.take(15), key = { it.invoiceNo }) { PurchaseInvoiceCard(it) }
    }
}

/** One line of the invoice being entered. */
private data class EntryLine(val product: Product, val quantity: Double, val unitCost: Double, val vatRate: Double)

/** The invoice in progress, per tenant, kept while the user leaves the entry (e.g. «صنف جديد») and comes back. */
private class EntryDraft {
    val supplierName = mutableStateOf("")
    /**
     * Lines come from manual entry or from a scan, in the order they were added. Deleting a line
     * removes it by its index.
     */
    val lines = mutableStateOf(listOf<EntryLine>())
    val code = mutableStateOf("")
    /**
     * Defaults to 1 and goes back to 1 after each added line.
     */
    val qty = mutableStateOf("1")
    val cost = mutableStateOf("")
    val expenses = mutableStateOf("")
    val paid = mutableStateOf("")
    val supplierInvoiceNo = mutableStateOf("")
    /**
     * Defaults to today when the draft is created. Posting does not reset it, and neither does it
     * reset the supplier name.
     */
    val supplierInvoiceDate = mutableStateOf(LocalDate.now().toString())
}

/**
 * One draft per tenant id, kept in this top-level map for the life of the process. Nothing here
 * removes entries, so an unfinished invoice survives leaving the screen.
 */
private val entryDrafts = HashMap<String, EntryDraft>()

@Composable
fun PurchaseEntryScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onPurchases: () -> Unit,
    onSuppliers: () -> Unit,
    onProducts: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember is keyed on the tenant, so a tenant switch picks up that tenant's draft. The
    // delegates below read and write the draft's states directly, so every edit lands in the
    // draft.
    val draft = remember(user?.tenantId) { entryDrafts.getOrPut(user?.tenantId.orEmpty()) { EntryDraft() } }
    var supplierName by draft.supplierName
    var lines by draft.lines
    var code by draft.code
    var qty by draft.qty
    var cost by draft.cost
    var expenses by draft.expenses
    var paid by draft.paid
    var supplierInvoiceNo by draft.supplierInvoiceNo
    var supplierInvoiceDate by draft.supplierInvoiceDate
    // posted lives only on this screen. The print and share card for the last posted invoice
    // disappears when the user leaves, while the draft stays.
    var posted by remember { mutableStateOf<PurchaseInvoice?>(null) }
    // A supplier invoice photo picked from the gallery is read (QR, OCR) into the invoice in progress.
    val scanError = remember { mutableStateOf<String?>(null) }
    val scanning = remember { mutableStateOf(false) }
    val scanStep = remember { mutableIntStateOf(0) }
    val knownScan = remember { mutableStateOf<Pair<PurchaseInvoice, ScannedPurchaseDraft>?>(null) }
    val scanRead = remember { mutableStateOf(false) }
    // The scan uses the snapshot that is already loaded (peekSnapshot) for suppliers, products,
    // units and past invoices. If no file is picked or no snapshot is loaded yet, nothing happens.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val s = graph.nativeSyncRepository.peekSnapshot(user?.tenantId.orEmpty())
        if (uri != null && s != null) scope.launch {
            // When a scan is parsed, the supplier name changes only if a supplier was matched. The
            // supplier invoice number is always replaced, even by a blank one. The date changes
            // only when one was read. Lines whose product was matched are appended and the rest
            // are dropped. An invoice already recorded goes to knownScan instead and is not
            // merged.
            pickInvoiceFromGallery(context, uri, scanError, scope, scanning, scanStep, s.suppliers, s.products, s.units, s.purchaseInvoices, { scanned ->
                scanned.supplier?.let { supplierName = it.arabicName.ifBlank { it.code } }
                supplierInvoiceNo = scanned.supplierInvoiceNo
                supplierInvoiceDate = scanned.supplierInvoiceDate.ifBlank { supplierInvoiceDate }
                lines = lines + scanned.lines.mapNotNull { l -> l.product?.let { EntryLine(it, l.quantity, l.unitCost, l.vatRate) } }
            }, knownScan, scanRead)
        }
    }
    val shareMessage = remember { mutableStateOf<String?>(null) }
    PurchasePage("فاتورة شراء", graph, user, onBack, actions = {
        IconButton(onClick = onPurchases) { Icon(Icons.Default.Assessment, "المشتريات") }
    }) { snapshot, state, notify ->
        val canPost = canBuy(user)
        if (snapshot.suppliers.isEmpty()) item {
            PurchaseNotice("لا يوجد موردون. أضف المورد أولًا.")
            TextButton(onClick = onSuppliers) { Text("الموردون") }
        } else item {
            // Suppliers are listed by Arabic name, or by code when that is blank. The chosen label
            // is stored as supplierName, and posting later finds the supplier by the same label.
            PurchasePicker("المورد", supplierName.ifBlank { "اختر المورد" }, snapshot.suppliers.map { it.arabicName.ifBlank { it.code } }, { supplierName = it })
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(supplierInvoiceNo, { supplierInvoiceNo = it }, Modifier.weight(1f), label = { Text("رقم فاتورة المورد") }, singleLine = true)
                OutlinedTextField(supplierInvoiceDate, { supplierInvoiceDate = it }, Modifier.weight(1f), label = { Text("تاريخها") }, singleLine = true)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The code is trimmed as it is typed. Quantity and cost keep only digits and dots,
                // so a minus sign cannot be entered. Text with more than one dot does not parse
                // and counts as missing.
                OutlinedTextField(code, { code = it.trim() }, Modifier.weight(2f), label = { Text("كود أو باركود") }, singleLine = true)
                OutlinedTextField(qty, { qty = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.weight(1f), label = { Text("الكمية") }, singleLine = true)
                OutlinedTextField(cost, { cost = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.weight(1f), label = { Text("التكلفة") }, singleLine = true)
            }
        }
        item {
            Row {
                // A product matches when its code equals the input ignoring case, or its barcode
                // matches exactly. A quantity that does not parse or is not above zero adds
                // nothing and leaves the inputs as they are. A blank cost uses product.cost, so
                // quantity 2 with an empty cost on a product costing 5.0 adds 2 × 5.0. The VAT
                // rate is the product's taxRate when tax is enabled, otherwise 0.
                TextButton(onClick = {
                    val product = snapshot.products.firstOrNull { it.code.equals(code, true) || it.barcode == code }
                    if (product == null) notify("لا يوجد صنف بهذا الرمز.") else {
                        val q = qty.toDoubleOrNull() ?: 0.0
                        if (q > 0) {
                            lines = lines + EntryLine(product, q, cost.toDoubleOrNull() ?: product.cost, if (product.taxEnabled) product.taxRate else 0.0)
                            code = ""; qty = "1"; cost = ""
                        }
                    }
                }) { Text("إضافة السطر") }
                TextButton(onClick = onProducts) { Text("صنف جديد") }
                // Disabled while a scan is running, so a second pick cannot start before the first
                // finishes.
                TextButton(onClick = { gallery.launch("image/*") }, enabled = !scanning.value) { Text("مسح فاتورة المورد") }
            }
        }
        scanError.value?.let { item { PurchaseNotice(it) } }
        // Shows the internal number of the invoice that was already recorded. That scan's lines
        // are not added.
        knownScan.value?.let { (invoice, _) -> item { PurchaseNotice("فاتورة المورد مسجلة من قبل: ${invoice.invoiceNo}") } }
        // Keys are list positions (l0, l1, and so on). Deleting keeps every line whose index is
        // not the tapped one.
        items(lines.indices.toList(), key = { "l$it" }) { i ->
            val l = lines[i]
            PurchaseCard {
                Row {
                    Text(l.product.arabicName.ifBlank { l.product.code }, Modifier.weight(1f), color = purchaseInk)
                    IconButton(onClick = { lines = lines.filterIndexed { j, _ -> j != i } }) { Icon(Icons.Default.Delete, "حذف") }
                }
                // vatRate is a fraction, so 0.15 shows as 15.0%.
                Text("${pQty(l.quantity)} × ${pMoney(l.unitCost)} • ضريبة ${pPct(l.vatRate * 100)}", color = purchaseMuted)
            }
        }
        // Example: 2 × 10.00 at 0.15 plus 1 × 5.00 at 0 gives a subtotal of 25.00 and VAT of 3.00.
        // With expenses of 4 the total is 32.00. Expenses are not taxed, and the paid amount does
        // not change the total.
        val subtotal = lines.sumOf { it.quantity * it.unitCost }
        val vat = lines.sumOf { it.quantity * it.unitCost * it.vatRate }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(expenses, { expenses = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.weight(1f), label = { Text("مصاريف") }, singleLine = true)
                OutlinedTextField(paid, { paid = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.weight(1f), label = { Text("المدفوع") }, singleLine = true)
            }
        }
        item {
            Row {
                PurchaseFigure("قبل الضريبة", pMoney(subtotal), Modifier.weight(1f))
                PurchaseFigure("الضريبة", pMoney(vat), Modifier.weight(1f))
                PurchaseFigure("الإجمالي", pMoney(subtotal + vat + (expenses.toDoubleOrNull() ?: 0.0)), Modifier.weight(1f), emphasize = true)
            }
        }
        item {
            // The supplier is looked up again by its label; if none matches, the tap does nothing.
            // Each line is posted in the product's unit, product.unit. The button is enabled only
            // for canBuy users who have at least one line and a chosen supplier.
            Button(onClick = {
                val supplier = snapshot.suppliers.firstOrNull { it.arabicName.ifBlank { it.code } == supplierName } ?: return@Button
                val drafts = lines.map { PurchaseDraftLine(it.product, it.quantity, it.unitCost, it.product.unit, it.vatRate) }
                scope.launch {
                    runCatching {
                        // On success the repository returns the posted invoice and the new
                        // snapshot, which replaces the page state. Lines, expenses, paid and the
                        // supplier invoice number are cleared. The supplier, date and code inputs
                        // stay as they are. On failure the draft is untouched and the error is
                        // shown.
                        graph.nativeSyncRepository.createPurchaseInvoice(
                            user?.tenantId.orEmpty(), supplier, drafts, expenses.toDoubleOrNull() ?: 0.0, paid.toDoubleOrNull() ?: 0.0,
                            supplierInvoiceNo.trim(), supplierInvoiceDate.trim(), "manual", -1, emptyList(),
                        )
                    }.onSuccess { (invoice, next) ->
                        state.value = next; posted = invoice; lines = emptyList(); expenses = ""; paid = ""; supplierInvoiceNo = ""
                        notify("رُحّلت فاتورة الشراء ${invoice.invoiceNo} بقيمة ${pMoney(invoice.total)}.")
                    }.onFailure { notify(it.message ?: "تعذر ترحيل الفاتورة.") }
                }
            }, enabled = canPost && lines.isNotEmpty() && supplierName.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("ترحيل الفاتورة") }
        }
        posted?.let { invoice ->
            item {
                PurchaseInvoiceCard(invoice) {
                    // Print and share act on the invoice just posted. They use the user's company
                    // name and an empty address as buyer details, and take the page state for
                    // template and brand lookup. shareMessage is handed to the share action and
                    // shown below the card when set.
                    IconButton(onClick = PrintPurchaseInvoiceAction(invoice, context, scope, user?.companyName.orEmpty(), "", state)) { Icon(Icons.Default.Print, "طباعة") }
                    IconButton(onClick = SharePurchaseInvoiceAction(invoice, scope, user?.companyName.orEmpty(), "", state, context, shareMessage)) { Icon(Icons.Default.Share, "مشاركة") }
                }
            }
            shareMessage.value?.let { item { PurchaseNotice(it) } }
        }
    }
}

/**
 * One screen for all procurement tabs. tab chooses the title and body, and any tab not listed in
 * the when shows the supplier analysis. editing holds the shipment open in the editor, and is null
 * while the list shows.
 */
@Composable
fun ProcurementScreen(graph: AppGraph, user: AuthUser?, tab: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val editing = remember { mutableStateOf<ImportShipment?>(null) }
    // The add button appears only on Imports, for canBuy users, while no editor is open. It opens
    // a blank shipment with the next code worked out from the loaded snapshot, today's date and
    // ImportStatus.SHIPPED_AR as its status.
    PurchasePage(procurementTitles[tab] ?: "المشتريات", graph, user, onBack, fab = {
        if (tab == "Imports" && canBuy(user) && editing.value == null) ExtendedFloatingActionButton(
            text = ComposableSingletonsOfProcurementScreen.importShipmentLabel,
            icon = ComposableSingletonsOfProcurementScreen.addIcon,
            onClick = {
                val rows = graph.nativeSyncRepository.peekSnapshot(user?.tenantId.orEmpty())?.importShipments.orEmpty()
                editing.value = ImportShipment(graph.nativeSyncRepository.nextImportShipmentCode(rows), LocalDate.now().toString(), "", "", "", "", "", "", "",
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, ImportStatus.SHIPPED_AR, "")
            },
        )
    }) { snapshot, state, notify ->
        val tenant = user?.tenantId.orEmpty()
        when (tab) {
            "Imports" -> {
                val open = editing.value
                if (open != null) item {
                    // The second argument is true when no saved shipment has this number. After a
                    // save, the snapshot returned replaces the state and the editor closes. If the
                    // save fails, the editor stays open with its input.
                    ImportShipmentEditor(open, snapshot.importShipments.none { it.shipmentNo == open.shipmentNo }, snapshot.suppliers, { editing.value = null }) { s ->
                        scope.launch {
                            runCatching { saveImportShipment(graph, tenant, s) }
                                .onSuccess { state.value = it; editing.value = null; notify("حُفظت الشحنة ${s.shipmentNo}.") }
                                .onFailure { notify(it.message ?: "تعذر حفظ الشحنة.") }
                        }
                    }
                } else if (snapshot.importShipments.isEmpty()) item { PurchaseEmpty("لا توجد شحنات استيراد.") }
                // The list is hidden while editing. Cards open the editor only for canBuy users,
                // and the delete button removes the shipment at once, with no confirmation here.
                if (open == null) items(snapshot.importShipments, key = { it.shipmentNo }) { s ->
                    PurchaseCard(onClick = if (canBuy(user)) ImportsPageSelectShipment(s, editing) else null, content = importShipmentCardContent(s))
                    if (canBuy(user)) TextButton(onClick = {
                        scope.launch { runCatching { deleteImportShipment(graph, tenant, s) }.onSuccess { state.value = it; notify("حُذفت الشحنة.") }.onFailure { notify(it.message ?: "تعذر الحذف.") } }
                    }) { Text("حذف الشحنة") }
                }
            }
            "PurchaseCosts" -> {
                val rows = ProcurementInventoryProjection.purchaseCosts(snapshot)
                if (rows.isEmpty()) item { PurchaseEmpty("لا توجد مشتريات.") }
                // Rows are keyed by position because the same product can appear on several
                // invoices.
                items(rows.size, key = { "pc$it" }) { i ->
                    val r = rows[i]
                    PurchaseCard {
                        Text("${r.productName.ifBlank { r.productCode }} • ${r.invoiceNo}", color = purchaseInk, fontWeight = FontWeight.Bold)
                        Row {
                            PurchaseFigure("التكلفة", pMoney(r.baseCost), Modifier.weight(1f))
                            PurchaseFigure("المصاريف المحمّلة", pMoney(r.allocatedExpenses), Modifier.weight(1f))
                            PurchaseFigure("تكلفة الوحدة النهائية", pMoney(r.landedUnitCost), Modifier.weight(1f), emphasize = true)
                        }
                    }
                }
            }
            "Expenses" -> {
                val rows = ProcurementInventoryProjection.purchaseExpenses(snapshot)
                if (rows.isEmpty()) item { PurchaseEmpty("لا توجد مصاريف مشتريات.") }
                items(rows, key = { "e-" + it.invoiceNo }) { r ->
                    PurchaseCard {
                        Text("${r.invoiceNo} • ${r.supplierName}", color = purchaseInk, fontWeight = FontWeight.Bold)
                        Row {
                            PurchaseFigure("قبل المصاريف", pMoney(r.subtotal), Modifier.weight(1f))
                            PurchaseFigure("المصاريف", pMoney(r.expenses), Modifier.weight(1f))
                            // expenseRate is a fraction, so 0.05 shows as 5.0%.
                            PurchaseFigure("النسبة", pPct(r.expenseRate * 100), Modifier.weight(1f))
                        }
                    }
                }
            }
            "Recommendations" -> {
                val rows = ProcurementInventoryProjection.smartRecommendations(snapshot)
                if (rows.isEmpty()) item { PurchaseEmpty("لا أصناف تحتاج شراءً الآن.") }
                if (rows.isNotEmpty() && canBuy(user)) item {
                    Button(onClick = {
                        scope.launch {
                            // Rows are grouped by supplierName, and that map is passed with the
                            // current time, today's date and the user, one requisition per group.
                            // The snapshot returned replaces the page state.
                            runCatching { saveSmartRequisitions(rows.groupBy { it.supplierName }, graph, tenant, System.currentTimeMillis(), LocalDate.now(), user) }
                                .onSuccess { state.value = it; notify("أُنشئ طلب شراء لكل مورد.") }
                                .onFailure { notify(it.message ?: "تعذر إنشاء الطلبات.") }
                        }
                    }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Add, null); Text(" طلب شراء لكل مورد") }
                }
                items(rows, key = { "r-" + it.productCode }) { r ->
                    PurchaseCard {
                        Row {
                            Text(r.productName, Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
                            PurchaseStatusPill(r.status)
                        }
                        Row {
                            PurchaseFigure("المتاح", pQty(r.onHand), Modifier.weight(1f))
                            PurchaseFigure("المقترح", pQty(r.suggestedQuantity), Modifier.weight(1f), emphasize = true)
                            PurchaseFigure("المورد", r.supplierName.ifBlank { "-" }, Modifier.weight(1f))
                        }
                    }
                }
            }
            "Quantities" -> {
                val rows = ProcurementInventoryProjection.quantities(snapshot)
                items(rows, key = { "q-" + it.productCode }) { r ->
                    PurchaseCard {
                        Text(r.productName, color = purchaseInk, fontWeight = FontWeight.Bold)
                        Row {
                            PurchaseFigure("المتاح", pQty(r.onHand), Modifier.weight(1f))
                            // Net figures: purchased minus purchase returns, and sold minus sales
                            // returns.
                            PurchaseFigure("المشترى", pQty(r.purchasedQuantity - r.purchaseReturnQuantity), Modifier.weight(1f))
                            PurchaseFigure("المباع", pQty(r.soldQuantity - r.salesReturnQuantity), Modifier.weight(1f))
                            PurchaseFigure("المقترح", pQty(r.suggestedQuantity), Modifier.weight(1f), emphasize = true)
                        }
                    }
                }
            }
            else -> {
                val rows = ProcurementInventoryProjection.suppliers(snapshot)
                if (rows.isEmpty()) item { PurchaseEmpty("لا توجد مشتريات لتقييم الموردين.") }
                // The key joins code and name, so rows that share a code but have different names
                // stay separate.
                items(rows, key = { "s-" + it.supplierCode + it.supplierName }) { r ->
                    PurchaseCard {
                        Text(r.supplierName.ifBlank { r.supplierCode }, color = purchaseInk, fontWeight = FontWeight.Bold)
                        Row {
                            PurchaseFigure("المشتريات", pMoney(r.purchasedValue), Modifier.weight(1f))
                            // share is a fraction of all purchases, so 0.25 shows as 25.0%.
                            PurchaseFigure("الحصة", pPct(r.share * 100), Modifier.weight(1f))
                            PurchaseFigure("المستحق", pMoney(r.outstanding), Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
