/*
 * The supply and inventory operations pages of the SupplyInventoryOps route: units, warehouses,
 * stock receipt, issue and transfer vouchers, stock counts, categories, barcode labels, cashier
 * shifts, purchase planning, holding costs and the inventory accounting settings. Each tab
 * writes through the sync repository and shows the snapshot the write returns.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import android.text.TextUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.purchasePlan
import com.pelbevex.erp.data.PurchasePlanSettings
import com.pelbevex.erp.data.PurchaseStatus
import com.pelbevex.erp.data.SmartPurchaseRecommendation
import com.pelbevex.erp.data.ProcurementInventoryProjection
import com.pelbevex.erp.data.holdingCosts
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.model.InventoryCountLine
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.CostingMethod
import com.pelbevex.erp.data.model.InventoryAccountingSettings
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.model.paymentRole
import com.pelbevex.erp.feature.sales.isCancelled
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.printers.PrinterEngine
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchaseSand
import com.pelbevex.erp.feature.purchases.rememberOpsSnapshot
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val voucherKinds = mapOf("Receipts" to "Receipt", "Issues" to "Issue", "Transfers" to "Transfer")

/** The tab of a route key; HoldingCosts is the one page without a SupplyTab entry. */
internal fun supplyTabOf(key: String): SupplyTab? = SupplyTab.entries.firstOrNull { it.name.equals(key, true) }

@Composable
fun SupplyInventoryOpsScreen(graph: AppGraph, user: AuthUser?, tab: String, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val snapshot = rememberOpsSnapshot(graph, tenant)
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf<String?>(null) }
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanManageInventory") || hasPermission(user, "CanManageInventoryMovements")
    val canApprove = user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanApproveInventoryMovements")
    val supplyTab = supplyTabOf(tab)
    val title = if (tab == "HoldingCosts") "تكلفة الاحتفاظ بالمخزون" else supplyTab?.title ?: "المخزون"
    /** Runs one repository write and shows its snapshot, or the error. */
    fun run(done: String, block: suspend () -> NativeErpSnapshot) {
        scope.launch {
            runCatching { block() }.onSuccess { snapshot.value = it; message.value = done }.onFailure { message.value = it.message ?: "تعذر الحفظ." }
        }
    }
    val kind = voucherKinds[tab]
    val loaded = snapshot.value
    if (kind != null && loaded != null) {
        Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(title, onBack) }) { padding ->
            Column(Modifier.padding(padding)) {
                message.value?.let { PurchaseNotice(it) }
                StockVouchersPane(
                    snapshot = loaded, kind = kind, canManage = canManage, canApprove = canApprove, userName = user?.fullName.orEmpty(),
                    nextNo = { graph.nativeSyncRepository.nextStockVoucherNo(kind, loaded.stockVouchers) },
                    onSave = { v -> run("حُفظ الإذن ${v.voucherNo}.") { saveVoucher(graph, tenant, v) } },
                    onPost = { v -> run("رُحّل الإذن ${v.voucherNo}.") { postVoucher(graph, tenant, v.copy(approvedBy = v.approvedBy.ifBlank { user?.fullName.orEmpty() })) } },
                    onReceive = { v, received -> run("اُستلم التحويل ${v.voucherNo}.") { receiveTransfer(graph, tenant, v, received) } },
                    onReverse = { v -> run("عُكس الإذن ${v.voucherNo}.") { reverseVoucher(graph, tenant, v) } },
                    onDelete = { v -> run("حُذف الإذن ${v.voucherNo}.") { deleteVoucher(graph, tenant, v) } },
                    nextNoFor = { k -> graph.nativeSyncRepository.nextStockVoucherNo(k, loaded.stockVouchers) },
                    onBill = { v, no, sub, vat, paid -> run("فُوتر الإذن ${v.voucherNo}.") { graph.nativeSyncRepository.billReceipt(tenant, v, no, sub, vat, paid) } },
                    onConvertToInvoice = { v, c, s, method, paid -> run("حُوِّل الإذن ${v.voucherNo} إلى فاتورة.") { graph.nativeSyncRepository.convertVoucherToInvoice(tenant, v, c, s, method, paid, user?.fullName.orEmpty()).second } },
                )
            }
        }
        return
    }
    var adding by remember(tab) { mutableStateOf(false) }
    val openNo = remember(tab) { mutableStateOf<String?>(null) }
    val deletingCount = remember(tab) { mutableStateOf<InventoryCountDocument?>(null) }
    val countFilter = remember(tab) { mutableStateOf(CountListFilter.All) }
    val closingShift = remember(tab) { mutableStateOf<PosShift?>(null) }
    val openCheck = remember(tab) { mutableStateOf<String?>(null) }
    val confirmFix = remember(tab) { mutableStateOf<Pair<String, List<JournalEntry>>?>(null) }
    val creatingUnder = remember(tab) { mutableStateOf<String?>(null) }
    val editingUnit = remember(tab) { mutableStateOf<UnitDefinition?>(null) }
    val deletingUnit = remember(tab) { mutableStateOf<UnitDefinition?>(null) }
    val planCover = remember(tab) { mutableStateOf(30) }
    val planLeadDays = remember(tab) { mutableStateOf(7) }
    val planChosen = remember(tab) { mutableStateMapOf<String, Double>() }
    val expandedWarehouse = remember(tab) { mutableStateOf<String?>(null) }
    val editingWarehouse = remember(tab) { mutableStateOf<WarehouseDefinition?>(null) }
    val deletingWarehouse = remember(tab) { mutableStateOf<WarehouseDefinition?>(null) }
    val opened = loaded?.inventoryCounts?.firstOrNull { it.countNo == openNo.value }
    if ((supplyTab == SupplyTab.StoreCategories || supplyTab == SupplyTab.Categories) && loaded != null) {
        Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(title, onBack) }) { padding ->
            StoreCategoriesPane(graph, tenant, loaded, canManage, Modifier.padding(padding))
        }
        return
    }
    if (supplyTab == SupplyTab.Counts && loaded != null && opened != null) {
        InventoryCountEditor(opened, loaded.products, canManage, onBack = { openNo.value = null },
            onSave = { c -> run("حُفظ الجرد ${c.countNo}.") { saveInventoryCount(graph, tenant, c) } },
            onPost = { c -> run("رُحّل الجرد ${c.countNo}.") { postGlobalInventoryCount(graph, tenant, c) } })
        return
    }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(title, onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            message.value?.let { item { PurchaseNotice(it) } }
            val current = snapshot.value
            if (current == null) { item { PurchaseEmpty("جارٍ التحميل…") }; return@LazyColumn }
            if (canManage && supplyTab in setOf(SupplyTab.Units, SupplyTab.Warehouses, SupplyTab.Counts, SupplyTab.Shifts)) item {
                PurchaseAction("إضافة", Icons.Default.Add, Modifier.fillMaxWidth()) { adding = true }
            }
            when {
                tab == "HoldingCosts" -> holdingCostsPane(current)
                supplyTab == SupplyTab.Units -> unitsPane(current, canManage, creatingUnder, editingUnit, deletingUnit)
                supplyTab == SupplyTab.Warehouses -> warehousesPane(current, canManage, expandedWarehouse,
                    { w -> run("حُفظ المستودع.") { saveWarehouse(graph, tenant, w) } }, editingWarehouse, deletingWarehouse)
                supplyTab == SupplyTab.Counts -> countsPane(current, canManage, openNo, deletingCount, countFilter)
                supplyTab == SupplyTab.Shifts -> shiftsPane(current, canManage, closingShift)
                supplyTab == SupplyTab.Planning -> planningPane(current, canManage, planCover, planLeadDays, planChosen) { rows -> run("حُفظت أوامر الشراء.") { savePlannedOrders(graph, tenant, current, rows, planChosen) } }
                supplyTab == SupplyTab.Barcodes -> barcodesPane(current, tenant)
                supplyTab == SupplyTab.Link -> linkPane(current, canManage, openCheck, confirmFix)
                else -> accountingPane(current, canManage && supplyTab == SupplyTab.AccountingSettings) { v -> run("حُفظت إعدادات المخزون.") { saveInventoryAccounting(graph, tenant, v) } }
            }
        }
    }
    val current = snapshot.value ?: return
    deletingCount.value?.let { c ->
        AlertDialog(onDismissRequest = { deletingCount.value = null }, title = { Text("حذف الجرد ${c.countNo}؟") },
            confirmButton = { Button(onClick = { deletingCount.value = null; run("حُذف الجرد.") { deleteInventoryCount(graph, tenant, c) } }) { Text("حذف") } },
            dismissButton = { TextButton(onClick = { deletingCount.value = null }) { Text("إلغاء") } })
    }
    deletingUnit.value?.let { u ->
        AlertDialog(onDismissRequest = { deletingUnit.value = null }, title = { Text("حذف الوحدة ${u.displayName}؟") },
            confirmButton = { Button(onClick = { deletingUnit.value = null; run("حُذفت الوحدة.") { deleteUnit(graph, tenant, u) } }) { Text("حذف") } },
            dismissButton = { TextButton(onClick = { deletingUnit.value = null }) { Text("إلغاء") } })
    }
    editingUnit.value?.let { u ->
        TextFormDialog("تعديل ${u.displayName}", listOf("الاسم", "الرمز", "المعامل إلى الأساس", "كود الوحدة الأساس"), { editingUnit.value = null },
            initial = listOf(u.arabicName, u.symbol, unitNum(u.conversionFactor), u.baseUnitCode)) { v ->
            editingUnit.value = null
            run("حُفظت الوحدة.") { saveUnit(graph, tenant, u.copy(arabicName = v[0], symbol = v[1], conversionFactor = unitParse(v[2]) ?: u.conversionFactor, baseUnitCode = v[3])) }
        }
    }
    creatingUnder.value?.let { base ->
        TextFormDialog("وحدة فرعية من $base", listOf("الاسم", "الرمز", "المعامل إلى الأساس"), { creatingUnder.value = null }) { v ->
            creatingUnder.value = null
            val unit = UnitDefinition(graph.nativeSyncRepository.nextUnitCode(current.units), v[0], "", v[1], 2, base, unitParse(v[2]) ?: 1.0, "نشط")
            run("حُفظت الوحدة.") { saveUnit(graph, tenant, unit) }
        }
    }
    deletingWarehouse.value?.let { w ->
        AlertDialog(onDismissRequest = { deletingWarehouse.value = null }, title = { Text("حذف المستودع ${w.name}؟") },
            confirmButton = { Button(onClick = { deletingWarehouse.value = null; run("حُذف المستودع.") { deleteWarehouse(graph, tenant, w) } }) { Text("حذف") } },
            dismissButton = { TextButton(onClick = { deletingWarehouse.value = null }) { Text("إلغاء") } })
    }
    editingWarehouse.value?.let { w ->
        TextFormDialog("تعديل ${w.name}", listOf("الاسم", "الفرع", "الموقع", "المسؤول", "الهاتف"), { editingWarehouse.value = null },
            initial = listOf(w.name, w.branch, w.location, w.manager, w.phone)) { v ->
            editingWarehouse.value = null
            run("حُفظ المستودع.") { saveWarehouse(graph, tenant, w.copy(name = v[0], branch = v[1], location = v[2], manager = v[3], phone = v[4])) }
        }
    }
    confirmFix.value?.let { (fixTitle, entries) ->
        AlertDialog(onDismissRequest = { confirmFix.value = null }, title = { Text(fixTitle) },
            text = { Column { entries.flatMap { it.lines }.forEach { Text("${it.accountName}: ${pMoney(it.debit)} / ${pMoney(it.credit)}") } } },
            confirmButton = { Button(onClick = { confirmFix.value = null; run("رُحّلت القيود.") { postJournalEntries(graph, tenant, entries) } }) { Text("ترحيل") } },
            dismissButton = { TextButton(onClick = { confirmFix.value = null }) { Text("إلغاء") } })
    }
    closingShift.value?.let { s ->
        TextFormDialog("إغلاق الوردية ${s.shiftNo}", listOf("النقد الفعلي", "توريد البنك"), { closingShift.value = null }) { v ->
            closingShift.value = null
            run("أُقفلت الوردية ${s.shiftNo}.") { closeShift(graph, tenant, shiftTotals(current, s).copy(countedCash = v[0].toDoubleOrNull() ?: 0.0, deposited = v[1].toDoubleOrNull() ?: 0.0)) }
        }
    }
    if (adding) when (supplyTab) {
        SupplyTab.Units -> TextFormDialog("وحدة جديدة", listOf("الاسم", "الرمز", "المعامل إلى الأساس", "كود الوحدة الأساس"), { adding = false }) { v ->
            adding = false
            val unit = UnitDefinition(graph.nativeSyncRepository.nextUnitCode(current.units), v[0], "", v[1], 2, v[3], unitParse(v[2]) ?: 1.0, "نشط")
            run("حُفظت الوحدة.") { saveUnit(graph, tenant, unit) }
        }
        SupplyTab.Warehouses -> TextFormDialog("مستودع جديد", listOf("الاسم", "الفرع", "الموقع", "المسؤول"), { adding = false }) { v ->
            adding = false
            val w = WarehouseDefinition(graph.nativeSyncRepository.nextWarehouseCode(current.warehouses), v[0], v[1], v[2], v[3], "نشط")
            run("حُفظ المستودع.") { saveWarehouse(graph, tenant, w) }
        }
        SupplyTab.Counts -> TextFormDialog("جرد جديد", listOf("اسم المستودع (أو: الكل)"), { adding = false }) { v ->
            adding = false
            // Only a whole-stock (GLOBAL) count can be posted; a typed warehouse name that matches makes it that warehouse's count.
            val wh = current.warehouses.firstOrNull { it.name == v[0] }
            val lines = current.products.filter { it.trackInventory }.map { InventoryCountLine(it.code, it.arabicName, it.unit, it.quantity, it.quantity, it.cost, counted = false, barcode = it.barcode) }
            val doc = InventoryCountDocument(graph.nativeSyncRepository.nextInventoryCountCode(current.inventoryCounts), LocalDate.now().toString(), wh?.code ?: "GLOBAL", wh?.name ?: "إجمالي المخزون", "مسودة", "", lines, responsible = user?.fullName.orEmpty())
            run("أُنشئ الجرد ${doc.countNo}.") { saveInventoryCount(graph, tenant, doc) }
        }
        SupplyTab.Shifts -> TextFormDialog("فتح وردية", listOf("الفرع", "النقد الافتتاحي"), { adding = false }) { v ->
            adding = false
            val shift = PosShift(graph.nativeSyncRepository.nextShiftNo(current.posShifts), user?.fullName.orEmpty(), v[0], Instant.now().toString(), v[1].toDoubleOrNull() ?: 0.0)
            run("فُتحت الوردية ${shift.shiftNo}.") { saveShift(graph, tenant, shift) }
        }
        else -> adding = false
    }
}

@Composable
private fun TextFormDialog(title: String, labels: List<String>, onDismiss: () -> Unit, initial: List<String> = emptyList(), onSave: (List<String>) -> Unit) {
    val values = remember { labels.mapIndexed { i, _ -> mutableStateOf(initial.getOrElse(i) { "" }) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { labels.forEachIndexed { i, l -> OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(l) }, singleLine = true) } } },
        confirmButton = { Button(onClick = { onSave(values.map { it.value.trim() }) }, enabled = values[0].value.isNotBlank()) { Text("حفظ") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

private fun LazyListScope.unitsPane(s: NativeErpSnapshot, canManage: Boolean, creatingUnder: MutableState<String?>, editing: MutableState<UnitDefinition?>, deleting: MutableState<UnitDefinition?>) {
    if (s.units.isEmpty()) item { PurchaseEmpty("لا توجد وحدات.") }
    val childrenOf = s.units.filter { !it.isBase }.groupBy { it.baseUnitCode.lowercase() }
    val usage = s.units.associate { u -> u.code to s.products.count { p -> p.unit.equals(u.code, true) || p.unit == u.displayName || p.unit.equals(u.symbol, true) } }
    // A sub-unit whose base is not in the list is shown as a group of its own.
    val heads = s.units.filter { it.isBase || s.units.none { b -> b.isBase && b.code.equals(it.baseUnitCode, true) } }
    items(heads, key = { "u-" + it.code }) { u ->
        PurchaseCard { UnitRowContent(u, usage, childrenOf, canManage, if (u.isBase) childrenOf[u.code.lowercase()].orEmpty() else emptyList(), creatingUnder, editing, deleting) }
    }
}

private fun LazyListScope.warehousesPane(s: NativeErpSnapshot, canManage: Boolean, expanded: MutableState<String?>, onSave: (WarehouseDefinition) -> Unit, editing: MutableState<WarehouseDefinition?>, deleting: MutableState<WarehouseDefinition?>) {
    if (s.warehouses.isEmpty()) item { PurchaseEmpty("لا توجد مستودعات.") }
    items(s.warehouses, key = { "w-" + it.code }) { w ->
        val context = LocalContext.current
        val moves = s.inventoryMovements.filter { it.warehouse.equals(w.code, true) || it.warehouse == w.name }
        PurchaseCard { WarehouseRowContent(expanded.value == w.warehouseKey(), w, expanded, moves, s.warehouses, canManage, context, onSave, editing, deleting) }
    }
}

private fun LazyListScope.countsPane(s: NativeErpSnapshot, canManage: Boolean, openNo: MutableState<String?>, deleting: MutableState<InventoryCountDocument?>, filter: MutableState<CountListFilter>) {
    item {
        Row { CountListFilter.entries.forEach { f -> TextButton(onClick = { filter.value = f }) { Text(f.title, fontWeight = if (f == filter.value) FontWeight.Bold else FontWeight.Normal) } } }
    }
    val shown = s.inventoryCounts.filter {
        when (filter.value) {
            CountListFilter.All -> true
            CountListFilter.Open -> it.isOpen
            CountListFilter.Posted -> it.isPosted
            CountListFilter.Cancelled -> it.isCancelled
        }
    }.sortedByDescending { it.countDate }
    if (shown.isEmpty()) item { PurchaseEmpty("لا توجد عمليات جرد.") }
    items(shown, key = { "c-" + it.countNo }) { c ->
        PurchaseCard { CountContent(c, canManage, openNo, deleting) }
    }
}

private fun LazyListScope.shiftsPane(s: NativeErpSnapshot, canManage: Boolean, closing: MutableState<PosShift?>) {
    if (s.posShifts.isEmpty()) item { PurchaseEmpty("لا توجد ورديات.") }
    items(s.posShifts.sortedByDescending { it.openedAt }, key = { "s-" + it.shiftNo }) { shift ->
        val context = LocalContext.current
        PurchaseCard { ShiftCardContent(if (shift.isOpen) shiftTotals(s, shift) else shift, canManage, context, closing) }
    }
}

/**
 * An open shift's closing figures from its own invoices and returns: its cashier's (every
 * cashier's for a blank one) since it opened. Paid amounts go to cash or bank by their payment
 * splits, the rest is credit; cash refunds of cash invoices leave the drawer.
 */
internal fun shiftTotals(s: NativeErpSnapshot, shift: PosShift): PosShift {
    fun own(cashier: String, at: String) = (shift.cashier.isBlank() || cashier == shift.cashier) && at >= shift.openedAt
    val invoices = s.salesInvoices.filter { !it.isCancelled() && own(it.cashier, it.invoiceDate) }
    val byNo = s.salesInvoices.associateBy { it.invoiceNo }
    val returns = s.salesReturns.filter { r -> byNo[r.originalInvoiceNo]?.let { own(it.cashier, r.returnDate) } == true }
    val paid = invoices.flatMap { inv -> s.posPayments.firstOrNull { it.invoiceNo == inv.invoiceNo }?.splits?.map { it.method to it.amount } ?: listOf(inv.paymentMethod to inv.paidAmount) }
    val bank = paid.filter { paymentRole(it.first) == AccountRole.BANK }.sumOf { it.second }
    val cash = paid.sumOf { it.second } - bank
    val cashReturns = returns.filter { paymentRole(byNo.getValue(it.originalInvoiceNo).paymentMethod) == AccountRole.CASH }.sumOf { it.total }
    val cost = s.products.associate { it.code to it.cost }
    return shift.copy(
        invoices = invoices.size, cashSales = cash, bankSales = bank, creditSales = invoices.sumOf { it.remainingAmount },
        returns = returns.sumOf { it.total }, vat = invoices.sumOf { it.vatTotal },
        cogs = invoices.sumOf { inv -> inv.lines.sumOf { (cost[it.productCode] ?: 0.0) * it.quantity } },
        expectedCash = shift.openingCash + cash - cashReturns + shift.cashIn - shift.cashOut,
    )
}

/** The inventory-to-accounting link checks, each opening to its detail and safe fix. */
private fun LazyListScope.linkPane(s: NativeErpSnapshot, canManage: Boolean, open: MutableState<String?>, confirm: MutableState<Pair<String, List<JournalEntry>>?>) {
    val checks = inventoryLinkChecks(s)
    if (checks.isEmpty()) item { PurchaseEmpty("المخزون مرتبط بالمحاسبة.") }
    val rules = s.inventoryAccounting
    // The findings and products are read once for all the cards.
    val moves = unlinkedMovements(s)
    val sales = salesWithoutCogs(s)
    val byCode = s.products.associateBy { it.code }
    items(checks, key = { "l-" + it.key }) { check ->
        PurchaseCard(onClick = { open.value = if (open.value == check.key) null else check.key }) {
            InventoryAccountingLinkPaneContent(open.value == check.key, check, canManage, moves, Instant.now().toString(),
                rules.account(AccountRole.ADJUSTMENTS), rules.account(AccountRole.INVENTORY), sales, byCode,
                rules.account(AccountRole.COGS), confirm)
        }
    }
}

/** One planning row from the purchase plan the procurement projection computes. */
private fun planRowOf(r: SmartPurchaseRecommendation, product: Product) = PlanRow(
    product, r.averageDailyDemand, r.demandStdDev, r.reorderPoint, r.targetStock, r.openPurchaseQuantity, r.suggestedQuantity,
    if (r.averageDailyDemand > 0) r.onHand / r.averageDailyDemand else Double.POSITIVE_INFINITY,
    when (r.status) {
        PurchaseStatus.OUT -> PlanStatus.OUT
        PurchaseStatus.CRITICAL, PurchaseStatus.ORDER -> PlanStatus.NOW
        PurchaseStatus.SOON -> PlanStatus.SOON
        PurchaseStatus.EXCESS -> PlanStatus.EXCESS
        PurchaseStatus.IDLE -> PlanStatus.SLOW
        else -> PlanStatus.OK
    },
    r.abc.toString(), r.trend, r.supplierCode, r.supplierName, r.estimatedUnitCost, r.lastSale?.toString().orEmpty(),
)

private fun LazyListScope.planningPane(s: NativeErpSnapshot, canManage: Boolean, cover: MutableState<Int>, leadDays: MutableState<Int>, chosen: SnapshotStateMap<String, Double>, onSaveOrders: (List<PlanRow>) -> Unit) {
    val byCode = s.products.associateBy { it.code }
    val rows = ProcurementInventoryProjection.purchasePlan(s, PurchasePlanSettings(defaultLeadDays = leadDays.value))
        .mapNotNull { r -> byCode[r.productCode]?.let { planRowOf(r, it) } }
        .sortedBy { listOf(PlanStatus.OUT, PlanStatus.NOW, PlanStatus.SOON).indexOf(it.status).let { i -> if (i < 0) 9 else i } }
    if (rows.isEmpty()) item { PurchaseEmpty("لا أصناف للتخطيط.") }
    if (canManage && chosen.isNotEmpty()) item {
        PurchaseAction("حفظ أوامر الشراء (${chosen.size})", Icons.Default.Add, Modifier.fillMaxWidth()) { onSaveOrders(rows.filter { chosen.containsKey(it.product.code) }) }
    }
    items(rows, key = { "p-" + it.product.code }) { row ->
        val qty = chosen[row.product.code] ?: 0.0
        val text = remember(row.product.code, qty > 0) { mutableStateOf(if (qty > 0) unitNum(qty) else "") }
        PurchaseCard { PurchaseCardContent(row, canManage, qty, cover, chosen, leadDays, text)(this) }
    }
}

private fun LazyListScope.holdingCostsPane(s: NativeErpSnapshot) {
    val rows = ProcurementInventoryProjection.holdingCosts(s)
    item { PurchaseFigure("تكلفة الاحتفاظ السنوية", pMoney(rows.sumOf { it.annualHoldingCost }), emphasize = true) }
    items(rows, key = { "h-" + it.productCode }) { r ->
        PurchaseCard {
            Text(r.productName, color = purchaseInk, fontWeight = FontWeight.Bold)
            Row {
                PurchaseFigure("قيمة المخزون", pMoney(r.inventoryValue), Modifier.weight(1f))
                PurchaseFigure("شهريًا", pMoney(r.monthlyHoldingCost), Modifier.weight(1f))
                PurchaseFigure("سنويًا", pMoney(r.annualHoldingCost), Modifier.weight(1f))
            }
        }
    }
}

private fun LazyListScope.barcodesPane(s: NativeErpSnapshot, tenant: String) {
    item { BarcodeLabelsPane(s, tenant) }
}

@Composable
private fun BarcodeLabelsPane(s: NativeErpSnapshot, tenant: String) {
    val context = LocalContext.current
    val settings = remember(tenant) { BarcodeSettingsStore(context, tenant).load() }
    var message by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        message?.let { PurchaseNotice(it) }
        s.products.filter { it.barcode.isNotBlank() }.take(200).forEach { p ->
            PurchaseCard {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text(p.arabicName.ifBlank { p.code }, color = purchaseInk, fontWeight = FontWeight.Bold)
                        Text(p.barcode, color = purchaseMuted)
                    }
                    IconButton(onClick = {
                        message = runCatching { BarcodeLabelPrinter.print(context, p, settings) }.fold({ "أُرسلت الملصقات للطباعة." }, { it.message ?: "تعذرت الطباعة." })
                    }) { Icon(Icons.Default.Print, "طباعة ملصق") }
                }
            }
        }
    }
}

private fun LazyListScope.accountingPane(s: NativeErpSnapshot, canEdit: Boolean, onSave: (InventoryAccountingSettings) -> Unit) {
    val settings = s.inventoryAccounting
    item {
        PurchaseCard {
            Text("طريقة الجرد: ${if (settings.perpetual) "مستمر" else "دوري"} • التكلفة: ${settings.costing}", color = purchaseInk, fontWeight = FontWeight.Bold)
            settings.accounts.forEach { (role, ref) -> Text("$role: ${ref.code} ${ref.name}", color = purchaseMuted) }
            if (settings.updatedAt.isNotBlank()) Text("آخر تحديث ${settings.updatedAt.take(16)}", color = purchaseMuted)
        }
    }
    if (canEdit) {
        item { PurchaseChips(listOf("مستمر", "دوري"), if (settings.perpetual) "مستمر" else "دوري", { onSave(settings.copy(perpetual = it == "مستمر")) }) }
        item { PurchaseChips(CostingMethod.all.map { it.second }, CostingMethod.title(settings.costing), { t -> onSave(settings.copy(costing = CostingMethod.all.first { it.second == t }.first)) }) }
    }
    val unlinked = s.inventoryMovements.count { it.referenceNo.isBlank() }
    item { PurchaseFigure("حركات بلا مرجع", unlinked.toString()) }
}

private val countGain = Color(0xFF15803D)
private val setupGood = Color(0xFF15803D)

/** Writes one line's count (null = uncounted) into the editor's lines and marks them unsaved. */
private fun setCounted(linesState: MutableState<List<InventoryCountLine>>, dirtyState: MutableState<Boolean>, productCode: String, quantity: Double?) {
    linesState.value = linesState.value.map {
        if (it.productCode != productCode) it
        else it.copy(counted = quantity != null, countedQuantity = quantity ?: it.countedQuantity, countedAt = if (quantity != null) LocalDateTime.now().toString() else "")
    }
    dirtyState.value = true
}

/**
 * One scanned (or picked) code: finds the product by code or barcode, adds its line when the
 * count does not hold it yet, counts one more unit, highlights the line and scrolls to it.
 */
private fun scan(
    editable: Boolean,
    drafts: SnapshotStateMap<String, String>,
    visible: List<InventoryCountLine>,
    scope: CoroutineScope,
    products: List<Product>,
    linesState: MutableState<List<InventoryCountLine>>,
    productByCode: Map<String, Product>,
    dirtyState: MutableState<Boolean>,
    highlightState: MutableState<String?>,
    scanStatusState: MutableState<String?>,
    listState: LazyListState,
    code: String,
) {
    val raw = code.trim()
    if (raw.isBlank()) return
    if (!editable) { scanStatusState.value = "الجرد مغلق ولا يقبل العد."; return }
    val product = productByCode[raw.lowercase()] ?: products.firstOrNull { it.barcode.equals(raw, true) }
    if (product == null) { scanStatusState.value = "لا يوجد صنف بالرمز $raw"; return }
    if (linesState.value.none { it.productCode == product.code }) {
        linesState.value = linesState.value + InventoryCountLine(product.code, product.arabicName.ifBlank { product.code }, product.unit, product.quantity, 0.0, product.cost, counted = false, barcode = product.barcode)
    }
    val line = linesState.value.first { it.productCode == product.code }
    val quantity = (if (line.counted) line.countedQuantity else 0.0) + 1.0
    drafts.remove(product.code)
    setCounted(linesState, dirtyState, product.code, quantity)
    highlightState.value = product.code
    scanStatusState.value = "${line.productName}: ${unitNum(quantity)}"
    val index = visible.indexOfFirst { it.productCode == product.code }
    if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
}

/** The count-line editor opened by "متابعة العد": count, scan, search, save and post one count. */
@Composable
private fun InventoryCountEditor(document: InventoryCountDocument, products: List<Product>, canManage: Boolean, onBack: () -> Unit, onSave: (InventoryCountDocument) -> Unit, onPost: (InventoryCountDocument) -> Unit) {
    val scope = rememberCoroutineScope()
    val linesState = remember(document) { mutableStateOf(document.lines) }
    val dirtyState = remember(document) { mutableStateOf(false) }
    val drafts = remember(document) { mutableStateMapOf<String, String>() }
    val highlightState = remember { mutableStateOf<String?>(null) }
    val scanStatusState = remember { mutableStateOf<String?>(null) }
    val queryState = remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(CountLineFilter.All) }
    var scanning by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val editable = canManage && document.isOpen
    val productByCode = remember(products) { products.associateBy { it.code.lowercase() } }
    val visible = linesState.value.filter {
        when (filter) {
            CountLineFilter.All -> true
            CountLineFilter.Pending -> !it.counted
            CountLineFilter.Variance -> it.hasVariance
            CountLineFilter.Matched -> it.counted && !it.hasVariance
        }
    }.filter { q -> queryState.value.isBlank() || q.productName.contains(queryState.value, true) || q.productCode.contains(queryState.value, true) || q.barcode.contains(queryState.value, true) }
    val current = document.copy(lines = linesState.value)
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("${document.countNo} • ${document.warehouseName}", onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            scanStatusState.value?.let { PurchaseNotice(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PurchaseFigure("معدود", "${current.countedLines}/${current.lines.size}", Modifier.weight(1f))
                PurchaseFigure("زيادة", pMoney(current.gainValue), Modifier.weight(1f), color = countGain)
                PurchaseFigure("عجز", pMoney(current.lossValue), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            }
            OutlinedTextField(queryState.value, { queryState.value = it }, Modifier.fillMaxWidth(), label = { Text("بحث أو رمز صنف") }, singleLine = true)
            if (editable && queryState.value.isNotBlank()) {
                products.filter { p -> linesState.value.none { it.productCode == p.code } && (p.arabicName.contains(queryState.value, true) || p.code.equals(queryState.value, true) || p.barcode == queryState.value) }.take(5).forEach { p ->
                    TextButton(onClick = CountScanAndClear(p, editable, drafts, visible, scope, products, linesState, productByCode, dirtyState, highlightState, scanStatusState, listState, queryState)) { Text("+ ${p.arabicName.ifBlank { p.code }}") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CountLineFilter.entries.forEach { f -> TextButton(onClick = { filter = f }) { Text(f.title, fontWeight = if (f == filter) FontWeight.Bold else FontWeight.Normal) } }
            }
            LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(visible, key = { it.productCode }) { line ->
                    PurchaseCard {
                        Text(line.productName, color = if (highlightState.value == line.productCode) countGain else purchaseInk, fontWeight = FontWeight.Bold)
                        if (!document.blind) Text("النظام: ${unitNum(line.systemQuantity)} ${line.unit}" + if (line.hasVariance) " • الفرق ${unitNum(line.varianceQuantity)}" else "", color = purchaseMuted, fontSize = 12.sp)
                        if (editable) Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { CountDeltaAdjuster(drafts, line, linesState, dirtyState)(-1.0) }) { Text("−") }
                            OutlinedTextField(drafts[line.productCode] ?: if (line.counted) unitNum(line.countedQuantity) else "", CountDraftChangeHandler(drafts, line, linesState, dirtyState), Modifier.weight(1f), singleLine = true, placeholder = { Text("العدد") })
                            TextButton(onClick = { CountDeltaAdjuster(drafts, line, linesState, dirtyState)(1.0) }) { Text("+") }
                            if (!document.blind) TextButton(onClick = CountResetToSystem(drafts, line, linesState, dirtyState)) { Text("=") }
                            TextButton(onClick = CountClearToBlank(drafts, line, linesState, dirtyState)) { Text("×") }
                        } else Text(if (line.counted) unitNum(line.countedQuantity) else "—", color = purchaseInk)
                    }
                }
            }
            if (editable) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PurchaseAction("مسح", Icons.Default.QrCodeScanner, Modifier.weight(1f)) { scanning = true }
                Button(onClick = { dirtyState.value = false; onSave(current) }, Modifier.weight(1f), enabled = dirtyState.value) { Text("حفظ") }
                Button(onClick = { dirtyState.value = false; onPost(current) }, Modifier.weight(1f), enabled = current.countedLines > 0) { Text("ترحيل") }
            }
        }
    }
    if (scanning) BarcodeCameraDialog("${document.countNo} — امسح الأصناف", scanStatusState.value ?: "وجّه الكاميرا إلى الباركود",
        onResult = { code -> scan(editable, drafts, visible, scope, products, linesState, productByCode, dirtyState, highlightState, scanStatusState, listState, code) },
        onClose = { scanning = false })
}

@Composable
private fun ShiftStatusBadge(shift: PosShift) {
    Text(shift.status, Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = if (shift.isOpen) Color.White else purchaseInk, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
}

/** Prints one shift's summary through the system print dialog. */
private fun printShiftReport(context: Context, shift: PosShift) {
    fun row(label: String, value: String) = "<tr><th>${TextUtils.htmlEncode(label)}</th><td>${TextUtils.htmlEncode(value)}</td></tr>"
    val rows = listOf(
        row("الكاشير", shift.cashier), row("الفرع", shift.branch), row("الفتح", shift.openedAt.take(16).replace('T', ' ')),
        row("الإغلاق", shift.closedAt.take(16).replace('T', ' ')), row("الحالة", shift.status), row("الفواتير", shift.invoices.toString()),
        row("نقد افتتاحي", pMoney(shift.openingCash)), row("نقدي", pMoney(shift.cashSales)), row("شبكة", pMoney(shift.bankSales)),
        row("آجل", pMoney(shift.creditSales)), row("مرتجعات", pMoney(shift.returns)), row("النقد المتوقع", pMoney(shift.expectedCash)),
        row("النقد الفعلي", pMoney(shift.countedCash)), row("الفرق", pMoney(shift.difference)), row("توريد البنك", pMoney(shift.deposited)),
    ).joinToString("")
    val html = "<!doctype html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif}" +
        "table{width:100%;border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px;font-size:12px;text-align:right}</style></head><body>" +
        "<h3>تقرير الوردية ${TextUtils.htmlEncode(shift.shiftNo)}</h3><table>$rows</table></body></html>"
    PrinterEngine.printHtml(context, "shift-${shift.shiftNo}", html)
}

/*
 * Action that returns a line to the uncounted state, with a null count rather than zero.
 */


/** Clears the draft and the counted quantity of the line. */
private class CountClearToBlank(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Without this removal, the old typed text would stay in drafts after the count is
        // cleared.
        drafts.remove(line.productCode)
        setCounted(linesState, dirtyState, line.productCode, null)
    }
}

/*
 * Applies a step change to a line's counted quantity and drops any typed draft so that the new
 * value governs the line.
 */


private class CountDeltaAdjuster(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : (Double) -> Unit {
    override fun invoke(delta: Double) {
        drafts.remove(line.productCode)
        // An uncounted line starts from 0.0, and results below zero are clamped, so counted 2.0
        // with delta -5.0 gives 0.0. The base value comes from the line captured at construction.
        setCounted(linesState, dirtyState, line.productCode, ((if (line.counted) line.countedQuantity else 0.0) + delta).coerceAtLeast(0.0))
    }
}

/*
 * Handles text typed into a count field. The raw text is always kept as a draft under the line's
 * product code. The line's counted quantity follows the text only when the text is blank or parses
 * to a usable number.
 */


private class CountDraftChangeHandler(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(value: String) {
        drafts[line.productCode] = value
        if (value.isBlank()) {
            // Blank text marks the line as uncounted with null, not zero.
            setCounted(linesState, dirtyState, line.productCode, null)
        } else {
            // If unitParse rejects the text or the number is negative, the counted quantity stays
            // as it was, so the field keeps the typed text while the line keeps its last valid
            // value.
            unitParse(value)?.takeIf { it >= 0 }?.let { quantity -> setCounted(linesState, dirtyState, line.productCode, quantity) }
        }
    }
}

/*
 * Action that makes a line's count equal to its system quantity and removes any typed draft for
 * that product code.
 */


/** Sets the counted quantity to the system quantity. */
private class CountResetToSystem(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: InventoryCountLine,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The stale draft is dropped first, or the typed text would be left standing beside the
        // newly stored value.
        drafts.remove(line.productCode)
        // systemQuantity is read from the line captured at construction.
        setCounted(linesState, dirtyState, line.productCode, line.systemQuantity)
    }
}

/*
 * Action bound to one product that passes that product's code to scan, as if the code had just
 * been scanned, and then empties the search query. It holds everything scan needs: drafts, the
 * visible lines, the product list and code lookup, the dirty, highlight and scan-status holders,
 * the list state and a coroutine scope. It passes all of these on unchanged.
 */


/** Scans the product's code and clears the search query. */
private class CountScanAndClear(
    private val product: Product,
    private val editable: Boolean,
    private val drafts: SnapshotStateMap<String, String>,
    private val visible: List<InventoryCountLine>,
    private val scope: CoroutineScope,
    private val products: List<Product>,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val productByCode: Map<String, Product>,
    private val dirtyState: MutableState<Boolean>,
    private val highlightState: MutableState<String?>,
    private val scanStatusState: MutableState<String?>,
    private val listState: LazyListState,
    private val queryState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The arguments follow scan's parameter order, and the product's code goes last as the
        // scanned value.
        scan(
            editable,
            drafts,
            visible,
            scope,
            products,
            linesState,
            productByCode,
            dirtyState,
            highlightState,
            scanStatusState,
            listState,
            product.code
        )
        // The query is cleared only after scan has been called, and scan works from the visible
        // list captured at construction.
        queryState.value = ""
    }
}

/*
 * Renders the body of an inventory count card inside a caller's column: a header with the count
 * number and pills, a meta line, a progress bar, four summary figures and, for open counts, action
 * buttons. The card never changes the document itself; it only writes to the two MutableState
 * holders it is handed, openNo and deleting. Those holders belong to the caller, which reacts to
 * the new values by opening the count or asking to delete it.
 */



@Composable
internal fun ColumnScope.CountContent(document: InventoryCountDocument,
                                      canManage: Boolean, openNo: MutableState<String?>,
                                      deleting: MutableState<InventoryCountDocument?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(document.countNo, Modifier.weight(1f),
            color = purchaseInk, fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
        // The extra pill shows only for blind counts, and its trailing spacer keeps it apart from
        // the status pill.
        if (document.blind) {
            UnitPill("أعمى")
            Spacer(Modifier.width(6.dp))
        }
        UnitPill(document.status, document.isPosted, document.isCancelled)
    }
    // Blank fields are filtered out before joining, so a missing scope or responsible leaves no
    // empty gap between separators. take(10) keeps at most the first ten characters of countDate.
    Text(listOf(document.warehouseName, document.scope,
        document.countDate.take(10), document.responsible)
        .filter { it.isNotBlank() }.joinToString(" • "),
        color = purchaseMuted, fontSize = 12.sp, maxLines = 2,
        overflow = TextOverflow.Ellipsis)
    // This guard keeps the divisor in the progress lambda above zero.
    if (document.lines.isNotEmpty()) {
        // Share of lines already counted
        val progress = remember(document) {
            { document.countedLines.toFloat() / document.lines.size }
        }
        LinearProgressIndicator(progress,
            Modifier.fillMaxWidth().height(6.dp),
            color = if (document.isPosted) countGain else purchaseInk,
            trackColor = purchaseHairline)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        PurchaseFigure("معدود",
            "${document.countedLines}/${document.lines.size}",
            Modifier.weight(1f))
        PurchaseFigure("فروقات", document.varianceLines.toString(),
            Modifier.weight(.8f))
        // The accent colour applies only for a strictly positive value, so a zero gain or loss
        // shows in the default colour.
        PurchaseFigure("زيادة", pMoney(document.gainValue),
            Modifier.weight(1f),
            color = if (document.gainValue > 0) countGain else null)
        PurchaseFigure("عجز", pMoney(document.lossValue),
            Modifier.weight(1f),
            color = if (document.lossValue > 0)
                MaterialTheme.colorScheme.error else null)
    }
    // Both actions require manage permission and an open document, so posted or cancelled counts
    // stay read-only here.
    if (canManage && document.isOpen) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // This callback stores the count number in openNo; the caller observes openNo to
            // continue this count.
            val onContinue = remember(openNo, document) {
                { openNo.value = document.countNo }
            }
            PurchaseAction("متابعة العد", Icons.Default.QrCodeScanner,
                Modifier.weight(1f), onContinue)
            // This callback stores the whole document in deleting, leaving any confirmation and
            // the actual removal to the caller.
            val onDelete = remember(document) {
                { deleting.value = document }
            }
            PurchaseAction("حذف", Icons.Default.DeleteOutline,
                Modifier.weight(.6f), onDelete)
        }
    }
}

/*
 * Renders one point-of-sale shift as the body of a card inside a caller's Column. A header row
 * shows the shift number, cashier, times, branch and a status badge. Two rows of figures follow,
 * and an action row comes last. The only state it touches is the caller-owned closing holder,
 * which the close button sets to this shift. Printing goes straight to printShiftReport with the
 * given context.
 */


@Composable
private fun ColumnScope.ShiftCardContent(
    shift: PosShift,
    canManage: Boolean,
    context: Context,
    closing: MutableState<PosShift?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank cashier falls back to a fixed label instead of leaving an empty gap after
            // the bullet.
            Text("${shift.shiftNo} • ${shift.cashier.ifBlank { "كل الكاشيرية" }}", color = purchaseInk, fontWeight = FontWeight.Bold)
            // The first 16 characters of openedAt, with 'T' turned into a space, give date plus
            // hh:mm. drop(11).take(5) keeps only characters 11–15 of closedAt, the hh:mm part. A
            // blank closedAt or branch drops that whole segment.
            Text(shift.openedAt.take(16).replace('T', ' ') + (if (shift.closedAt.isBlank()) "" else " ← ${shift.closedAt.drop(11).take(5)}") + (if (shift.branch.isBlank()) "" else " • ${shift.branch}"), color = purchaseMuted, fontSize = 12.sp)
        }
        Surface(shape = RoundedCornerShape(50), color = if (shift.isOpen) setupGood else purchaseSand) { ShiftStatusBadge(shift) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PurchaseFigure("نقدي", pMoney(shift.cashSales), Modifier.weight(1f))
        PurchaseFigure("شبكة", pMoney(shift.bankSales), Modifier.weight(1f))
        PurchaseFigure("آجل", pMoney(shift.creditSales), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PurchaseFigure("الفواتير", shift.invoices.toString(), Modifier.weight(1f))
        PurchaseFigure("النقد المتوقع", pMoney(shift.expectedCash), Modifier.weight(1f))
        // A closed shift shows its cash difference, with ±0.004 as the zero band. For example,
        // −0.003 gets null (default colour), while −0.01 gets the error colour. An open shift
        // shows gross profit instead: totalSales 1150, vat 150, cogs 600 gives 400.
        if (!shift.isOpen) PurchaseFigure("الفرق", pMoney(shift.difference), Modifier.weight(1f), true, color = when { shift.difference < -0.004 -> MaterialTheme.colorScheme.error; shift.difference > 0.004 -> setupGood; else -> null }) else PurchaseFigure("الربح الإجمالي", pMoney(shift.totalSales - shift.vat - shift.cogs), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shown only for an open shift when canManage is true. The click stores this shift in
        // closing rather than closing it here.
        if (shift.isOpen && canManage) Button({ closing.value = shift }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface)) { Text("إغلاق الوردية", fontWeight = FontWeight.Bold) }
        // Printing is offered for every shift, open or closed.
        OutlinedButton({ printShiftReport(context, shift) }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("طباعة", fontWeight = FontWeight.Bold) }
    }
}

/** One open purchase order per supplier for the chosen planning rows; the chosen list is emptied once saved. */
private suspend fun savePlannedOrders(graph: AppGraph, tenant: String, s: NativeErpSnapshot, rows: List<PlanRow>, chosen: SnapshotStateMap<String, Double>): NativeErpSnapshot {
    val orders = mutableListOf<PurchaseOrderDocument>()
    rows.groupBy { it.supplierCode }.forEach { (supplierCode, group) ->
        orders += PurchaseOrderDocument(
            graph.nativeSyncRepository.nextPurchaseOrderCode(s.purchaseOrders + orders), LocalDate.now().toString(), supplierCode,
            group.first().supplierName, "", "", "مفتوح", "من تخطيط الشراء",
            group.map { CommercialLine(it.product.code, it.product.arabicName.ifBlank { it.product.code }, it.product.unit, chosen[it.product.code] ?: it.suggested, it.unitCost) },
        )
    }
    val saved = savePurchaseOrders(graph, tenant, orders)
    rows.forEach { chosen.remove(it.product.code) }
    return saved
}
