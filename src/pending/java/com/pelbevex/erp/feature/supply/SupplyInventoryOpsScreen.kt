/*
 * The supply and inventory operations pages of the SupplyInventoryOps route: units, warehouses,
 * stock receipt, issue and transfer vouchers, stock counts, categories, barcode labels, cashier
 * shifts, purchase planning, holding costs and the inventory accounting settings. Each tab
 * writes through the sync repository and shows the snapshot the write returns.
 */
package com.pelbevex.erp.feature.supply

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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import com.pelbevex.erp.data.ProcurementInventoryProjection
import com.pelbevex.erp.data.holdingCosts
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.model.InventoryCountLine
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.rememberOpsSnapshot
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime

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
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(title, onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            message.value?.let { item { PurchaseNotice(it) } }
            val current = snapshot.value
            if (current == null) { item { PurchaseEmpty("جارٍ التحميل…") }; return@LazyColumn }
            if (canManage && supplyTab in setOf(SupplyTab.Units, SupplyTab.Warehouses, SupplyTab.Counts, SupplyTab.StoreCategories, SupplyTab.Categories, SupplyTab.Shifts)) item {
                PurchaseAction("إضافة", Icons.Default.Add, Modifier.fillMaxWidth()) { adding = true }
            }
            when {
                tab == "HoldingCosts" -> holdingCostsPane(current)
                supplyTab == SupplyTab.Units -> unitsPane(current, canManage) { u -> run("حُذفت الوحدة.") { deleteUnit(graph, tenant, u) } }
                supplyTab == SupplyTab.Warehouses -> warehousesPane(current, canManage,
                    { w -> run("حُفظ المستودع.") { saveWarehouse(graph, tenant, w) } },
                    { w -> run("حُذف المستودع.") { deleteWarehouse(graph, tenant, w) } })
                supplyTab == SupplyTab.Counts -> countsPane(current, canManage,
                    { c -> run("رُحّل الجرد ${c.countNo}.") { postGlobalInventoryCount(graph, tenant, c) } },
                    { c -> run("حُذف الجرد.") { deleteInventoryCount(graph, tenant, c) } })
                supplyTab == SupplyTab.StoreCategories || supplyTab == SupplyTab.Categories -> categoriesPane(current, canManage) { c -> run("حُذفت الفئة.") { deleteInventoryCategory(graph, tenant, c) } }
                supplyTab == SupplyTab.Shifts -> shiftsPane(current, canManage) { s -> run("أُقفلت الوردية ${s.shiftNo}.") { closeShift(graph, tenant, s.copy(status = "مغلقة", closedAt = LocalDateTime.now().toString())) } }
                supplyTab == SupplyTab.Planning -> planningPane(current)
                supplyTab == SupplyTab.Barcodes -> barcodesPane(current, tenant)
                else -> accountingPane(current)
            }
        }
    }
    val current = snapshot.value ?: return
    if (adding) when (supplyTab) {
        SupplyTab.Units -> TextFormDialog("وحدة جديدة", listOf("الاسم", "الرمز", "المعامل إلى الأساس", "كود الوحدة الأساس"), { adding = false }) { v ->
            adding = false
            val unit = UnitDefinition(graph.nativeSyncRepository.nextUnitCode(current.units), v[0], "", v[1], 2, v[3], v[2].toDoubleOrNull() ?: 1.0, "نشط")
            run("حُفظت الوحدة.") { saveUnit(graph, tenant, unit) }
        }
        SupplyTab.Warehouses -> TextFormDialog("مستودع جديد", listOf("الاسم", "الفرع", "الموقع", "المسؤول"), { adding = false }) { v ->
            adding = false
            val w = WarehouseDefinition(graph.nativeSyncRepository.nextWarehouseCode(current.warehouses), v[0], v[1], v[2], v[3], "نشط")
            run("حُفظ المستودع.") { saveWarehouse(graph, tenant, w) }
        }
        SupplyTab.Counts -> TextFormDialog("جرد جديد", listOf("اسم المستودع"), { adding = false }) { v ->
            adding = false
            val wh = current.warehouses.firstOrNull { it.name == v[0] } ?: current.warehouses.firstOrNull()
            val lines = current.products.filter { it.trackInventory }.map { InventoryCountLine(it.code, it.arabicName, it.unit, it.quantity, it.quantity, it.cost, counted = false, barcode = it.barcode) }
            val doc = InventoryCountDocument(graph.nativeSyncRepository.nextInventoryCountCode(current.inventoryCounts), LocalDate.now().toString(), wh?.code.orEmpty(), wh?.name ?: v[0], "مسودة", "", lines, responsible = user?.fullName.orEmpty())
            run("أُنشئ الجرد ${doc.countNo}.") { saveInventoryCount(graph, tenant, doc) }
        }
        SupplyTab.StoreCategories, SupplyTab.Categories -> TextFormDialog("فئة جديدة", listOf("الاسم", "الفئة الأم (اختياري)"), { adding = false }) { v ->
            adding = false
            val parent = current.inventoryCategories.firstOrNull { it.name == v[1].trim() }
            val c = InventoryCategory(graph.nativeSyncRepository.nextInventoryCategoryCode(current.inventoryCategories), v[0], parent?.code.orEmpty(), parent?.name.orEmpty(), "نشط", "")
            run("حُفظت الفئة.") { saveInventoryCategory(graph, tenant, c) }
        }
        SupplyTab.Shifts -> TextFormDialog("فتح وردية", listOf("الفرع", "النقد الافتتاحي"), { adding = false }) { v ->
            adding = false
            val shift = PosShift(graph.nativeSyncRepository.nextShiftNo(current.posShifts), user?.fullName.orEmpty(), v[0], LocalDateTime.now().toString(), v[1].toDoubleOrNull() ?: 0.0)
            run("فُتحت الوردية ${shift.shiftNo}.") { saveShift(graph, tenant, shift) }
        }
        else -> adding = false
    }
}

@Composable
private fun TextFormDialog(title: String, labels: List<String>, onDismiss: () -> Unit, onSave: (List<String>) -> Unit) {
    val values = remember { labels.map { mutableStateOf("") } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { labels.forEachIndexed { i, l -> OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(l) }, singleLine = true) } } },
        confirmButton = { Button(onClick = { onSave(values.map { it.value.trim() }) }, enabled = values[0].value.isNotBlank()) { Text("حفظ") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

private fun LazyListScope.unitsPane(s: NativeErpSnapshot, canManage: Boolean, onDelete: (UnitDefinition) -> Unit) {
    if (s.units.isEmpty()) item { PurchaseEmpty("لا توجد وحدات.") }
    items(s.units, key = { "u-" + it.code }) { u ->
        PurchaseCard {
            Row {
                Column(Modifier.weight(1f)) {
                    Text("${u.displayName} (${u.symbol.ifBlank { u.code }})", color = purchaseInk, fontWeight = FontWeight.Bold)
                    Text(if (u.isBase) "وحدة أساس" else "= ${pQty(u.conversionFactor)} × ${u.baseUnitCode}", color = purchaseMuted)
                }
                if (canManage) IconButton(onClick = { onDelete(u) }) { Icon(Icons.Default.Delete, "حذف") }
            }
        }
    }
}

private fun LazyListScope.warehousesPane(s: NativeErpSnapshot, canManage: Boolean, onSave: (WarehouseDefinition) -> Unit, onDelete: (WarehouseDefinition) -> Unit) {
    if (s.warehouses.isEmpty()) item { PurchaseEmpty("لا توجد مستودعات.") }
    items(s.warehouses, key = { "w-" + it.code }) { w ->
        PurchaseCard {
            Row {
                Column(Modifier.weight(1f)) {
                    Text(w.name, color = purchaseInk, fontWeight = FontWeight.Bold)
                    Text("${w.code} • ${w.branch} • ${w.location}", color = purchaseMuted)
                }
                PurchaseStatusPill(w.status.ifBlank { "نشط" })
            }
            if (canManage) Row {
                TextButton(onClick = { onSave(w.copy(defaultForPurchases = true)) }) { Text("افتراضي للمشتريات") }
                IconButton(onClick = { onDelete(w) }) { Icon(Icons.Default.Delete, "حذف") }
            }
        }
    }
}

private fun LazyListScope.countsPane(s: NativeErpSnapshot, canManage: Boolean, onPost: (InventoryCountDocument) -> Unit, onDelete: (InventoryCountDocument) -> Unit) {
    if (s.inventoryCounts.isEmpty()) item { PurchaseEmpty("لا توجد عمليات جرد.") }
    items(s.inventoryCounts, key = { "c-" + it.countNo }) { c ->
        PurchaseCard {
            Row {
                Column(Modifier.weight(1f)) {
                    Text("${c.countNo} • ${c.warehouseName}", color = purchaseInk, fontWeight = FontWeight.Bold)
                    Text("${c.countDate} • ${c.lines.count { it.counted }} / ${c.lines.size} صنف", color = purchaseMuted)
                }
                PurchaseStatusPill(c.status)
            }
            val diff = c.lines.sumOf { (it.countedQuantity - it.systemQuantity) * it.unitCost }
            PurchaseFigure("قيمة الفروقات", pMoney(diff), emphasize = true)
            if (canManage && c.postedAt.isBlank()) Row {
                TextButton(onClick = { onPost(c) }) { Text("ترحيل") }
                IconButton(onClick = { onDelete(c) }) { Icon(Icons.Default.Delete, "حذف") }
            }
        }
    }
}

private fun LazyListScope.categoriesPane(s: NativeErpSnapshot, canManage: Boolean, onDelete: (InventoryCategory) -> Unit) {
    if (s.inventoryCategories.isEmpty()) item { PurchaseEmpty("لا توجد فئات.") }
    items(s.inventoryCategories, key = { "k-" + it.code }) { c ->
        PurchaseCard {
            Row {
                Text(if (c.parentName.isBlank()) c.name else "${c.parentName} › ${c.name}", Modifier.weight(1f), color = purchaseInk)
                if (canManage) IconButton(onClick = { onDelete(c) }) { Icon(Icons.Default.Delete, "حذف") }
            }
        }
    }
}

private fun LazyListScope.shiftsPane(s: NativeErpSnapshot, canManage: Boolean, onClose: (PosShift) -> Unit) {
    if (s.posShifts.isEmpty()) item { PurchaseEmpty("لا توجد ورديات.") }
    items(s.posShifts.sortedByDescending { it.openedAt }, key = { "s-" + it.shiftNo }) { shift ->
        PurchaseCard {
            Row {
                Text("${shift.shiftNo} • ${shift.cashier}", Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
                PurchaseStatusPill(shift.status)
            }
            Row {
                PurchaseFigure("نقد افتتاحي", pMoney(shift.openingCash), Modifier.weight(1f))
                PurchaseFigure("مبيعات نقدية", pMoney(shift.cashSales), Modifier.weight(1f))
                PurchaseFigure("النقد المتوقع", pMoney(shift.expectedCash), Modifier.weight(1f), emphasize = true)
            }
            if (canManage && shift.closedAt.isBlank()) TextButton(onClick = { onClose(shift) }) { Text("إقفال الوردية") }
        }
    }
}

private fun LazyListScope.planningPane(s: NativeErpSnapshot) {
    val rows = s.products.filter { it.reorderLevel > 0 && it.quantity <= it.reorderLevel }
    if (rows.isEmpty()) item { PurchaseEmpty("لا أصناف تحت حد الطلب.") }
    items(rows, key = { "p-" + it.code }) { p ->
        PurchaseCard {
            Text(p.arabicName.ifBlank { p.code }, color = purchaseInk, fontWeight = FontWeight.Bold)
            Row {
                PurchaseFigure("المتاح", pQty(p.quantity), Modifier.weight(1f))
                PurchaseFigure("حد الطلب", pQty(p.reorderLevel), Modifier.weight(1f))
                PurchaseFigure("المقترح", pQty((p.maximumStock.takeIf { it > 0 } ?: (p.reorderLevel * 2)) - p.quantity), Modifier.weight(1f), emphasize = true)
            }
        }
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

private fun LazyListScope.accountingPane(s: NativeErpSnapshot) {
    val settings = s.inventoryAccounting
    item {
        PurchaseCard {
            Text("طريقة الجرد: ${if (settings.perpetual) "مستمر" else "دوري"} • التكلفة: ${settings.costing}", color = purchaseInk, fontWeight = FontWeight.Bold)
            settings.accounts.forEach { (role, ref) -> Text("$role: $ref", color = purchaseMuted) }
            if (settings.updatedAt.isNotBlank()) Text("آخر تحديث ${settings.updatedAt.take(16)}", color = purchaseMuted)
        }
    }
    val unlinked = s.inventoryMovements.count { it.referenceNo.isBlank() }
    item { PurchaseFigure("حركات بلا مرجع", unlinked.toString()) }
}
