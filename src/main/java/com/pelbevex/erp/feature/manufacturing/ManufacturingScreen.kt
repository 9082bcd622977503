/*
 * Manufacturing: the dashboard, the bill of materials, the manufacturing orders, the cost
 * elements and the reports. Each page is a tab that the navigation opens as its own route;
 * every change goes through MfgContext.run so the snapshot and the notice follow the save.
 */
package com.pelbevex.erp.feature.manufacturing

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ManufacturingBomComponent
import com.pelbevex.erp.data.model.ManufacturingCostElement
import com.pelbevex.erp.data.model.ManufacturingOrder
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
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

/**
 * The tab key picks the page. The FAB and the cards put either a page constant (a new record) or a
 * record (an edit) into `editing`, and the matching editor dialog opens over the page.
 */
@Composable
fun ManufacturingScreen(graph: AppGraph, user: AuthUser?, tab: String, onBack: () -> Unit, onOpenPage: (String) -> Unit) {
    // The page comes from the route's key, so switching chips goes through navigation and not
    // through local state.
    val page = MfgPage.fromKey(tab)
    val tenant = user?.tenantId.orEmpty()
    val snapshot = rememberOpsSnapshot(graph, tenant)
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf<String?>(null) }
    // Holds nothing, a page constant for a new record, or the record being edited.
    var editing by remember { mutableStateOf<Any?>(null) }
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanManageManufacturing")
    Scaffold(
        containerColor = purchasePage,
        topBar = { PurchasePageBar(page.title, onBack) },
        floatingActionButton = {
            if (canManage && page in setOf(MfgPage.Bom, MfgPage.Orders, MfgPage.Costs)) ExtendedFloatingActionButton(
                text = { Text("إضافة") }, icon = { Icon(Icons.Default.Add, null) }, onClick = { editing = page },
            )
        },
    ) { padding ->
        val current = snapshot.value
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is turned back into a page by its title, and its key is sent to the
            // navigation.
            item { PurchaseChips(MfgPage.entries.map { it.title }, page.title, { t -> onOpenPage(MfgPage.entries.first { it.title == t }.key) }) }
            message.value?.let { item { PurchaseNotice(it) } }
            // Returning here draws only the chips, the notice and the loading text until the
            // snapshot arrives.
            if (current == null) { item { Text("جارٍ التحميل…", color = purchaseMuted) }; return@LazyColumn }
            // Each change launches an MfgSyncTask in the screen's scope with the shared snapshot
            // and message states.
            val mfg = MfgContext(graph, tenant, current, canManage) { block, done -> scope.launch { MfgSyncTask(block, done, snapshot, message).run() } }
            when (page) {
                MfgPage.Dashboard -> dashboard(mfg, onOpenPage)
                MfgPage.Bom -> bom(mfg) { editing = it }
                MfgPage.Orders -> orders(mfg) { editing = it }
                MfgPage.Costs -> costs(mfg) { editing = it }
                MfgPage.Reports -> reports(mfg)
            }
        }
    }
    // Editors are drawn only after load; before that an open editor simply does not appear.
    val current = snapshot.value ?: return
    // The context is built again here, because the one made inside the list is out of scope.
    val mfg = MfgContext(graph, tenant, current, canManage) { block, done -> scope.launch { MfgSyncTask(block, done, snapshot, message).run() } }
    // A page constant fails the cast and gives a null source, which the editors treat as a new
    // record; a record instance is edited in place.
    when (val e = editing) {
        MfgPage.Bom, is ManufacturingBomComponent -> BomEditor(e as? ManufacturingBomComponent, mfg) { editing = null }
        MfgPage.Orders, is ManufacturingOrder -> OrderEditor(e as? ManufacturingOrder, mfg) { editing = null }
        MfgPage.Costs, is ManufacturingCostElement -> CostEditor(e as? ManufacturingCostElement, mfg) { editing = null }
        else -> Unit
    }
}

/**
 * Open orders are those with a remaining quantity above zero.
 */
private fun LazyListScope.dashboard(mfg: MfgContext, onOpenPage: (String) -> Unit) {
    val orders = mfg.snapshot.manufacturingOrders
    val open = orders.filter { it.remainingQuantity > 0 }
    item {
        PurchaseCard(onClick = MfgOpenOrdersAction(onOpenPage)) {
            Row {
                PurchaseFigure("أوامر مفتوحة", open.size.toString(), Modifier.weight(1f))
                PurchaseFigure("المنجز", pQty(orders.sumOf { it.completedQuantity }), Modifier.weight(1f))
                PurchaseFigure("انحراف التكلفة", pMoney(orders.sumOf { it.completedVariance }), Modifier.weight(1f), emphasize = true)
            }
        }
    }
    item {
        Row {
            PurchaseFigure("مكونات BOM", mfg.snapshot.manufacturingBomComponents.size.toString(), Modifier.weight(1f))
            PurchaseFigure("عناصر التكلفة", mfg.snapshot.manufacturingCostElements.size.toString(), Modifier.weight(1f))
        }
    }
    // The ten open orders with the earliest due-date text are shown. A null edit makes these cards
    // read-only, with no delete button.
    items(open.sortedBy { it.dueDate }.take(10), key = { "d-" + it.orderNo }) { OrderCard(it, mfg, null) }
}

private fun LazyListScope.bom(mfg: MfgContext, edit: (Any) -> Unit) {
    val rows = mfg.snapshot.manufacturingBomComponents
    if (rows.isEmpty()) item { Text("لا توجد مكونات بعد.", color = purchaseMuted) }
    // Components are grouped by finished product, and groupBy keeps the order in which each
    // product first appears. Each header shows the sum of its components' standard line costs.
    rows.groupBy { it.productCode }.forEach { (product, parts) ->
        item(key = "bh-$product") { Text("المنتج $product • ${pMoney(parts.sumOf { it.standardLineCost })}", color = purchaseInk, fontWeight = FontWeight.Bold) }
        items(parts, key = { "b-" + it.bomNo }) { c ->
            PurchaseCard(onClick = if (mfg.canManage) ({ edit(c) }) else null) {
                Row {
                    Text("${c.componentName.ifBlank { c.componentCode }} × ${pQty(c.quantity)} ${c.unit}", Modifier.weight(1f), color = purchaseInk)
                    if (mfg.canManage) IconButton(onClick = { mfg.run(MfgBomDelete(mfg, c), "حُذف المكوّن.") }) { Icon(Icons.Default.Delete, "حذف") }
                }
                Text("هدر ${pQty(c.wastePercent)}% • تكلفة ${pMoney(c.standardLineCost)}", color = purchaseMuted)
            }
        }
    }
}

@Composable
private fun OrderCard(o: ManufacturingOrder, mfg: MfgContext, edit: ((Any) -> Unit)?) {
    // The card opens for editing only when an edit callback was given and the user may manage.
    PurchaseCard(onClick = if (mfg.canManage && edit != null) ({ edit(o) }) else null) {
        Row {
            Column(Modifier.weight(1f)) {
                Text("${o.orderNo} • ${o.productName.ifBlank { o.productCode }}", color = purchaseInk, fontWeight = FontWeight.Bold)
                Text("مخطط ${pQty(o.plannedQuantity)} • منجز ${pQty(o.completedQuantity)} • استحقاق ${o.dueDate.ifBlank { "-" }}", color = purchaseMuted)
            }
            PurchaseStatusPill(o.status.ifBlank { "مخطط" })
        }
        // The percent becomes a fraction clamped to the range 0 to 1, so 150 shows a full bar and
        // -10 an empty one.
        LinearProgressIndicator({ (o.progressPercent / 100.0).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
        // Delete is offered only where the card is editable, which leaves the dashboard's cards
        // without it.
        if (edit != null && mfg.canManage) Row {
            TextButton(onClick = { mfg.run({ mfg.graph.nativeSyncRepository.deleteManufacturingOrder(mfg.tenant, o) }, "حُذف الأمر.") }) { Text("حذف") }
        }
    }
}

private fun LazyListScope.orders(mfg: MfgContext, edit: (Any) -> Unit) {
    val rows = mfg.snapshot.manufacturingOrders
    if (rows.isEmpty()) item { Text("لا توجد أوامر تصنيع.", color = purchaseMuted) }
    items(rows, key = { "o-" + it.orderNo }) { OrderCard(it, mfg, edit) }
}

private fun LazyListScope.costs(mfg: MfgContext, edit: (Any) -> Unit) {
    val rows = mfg.snapshot.manufacturingCostElements
    if (rows.isEmpty()) item { Text("لا توجد عناصر تكلفة.", color = purchaseMuted) }
    items(rows, key = { "c-" + it.elementCode }) { c ->
        PurchaseCard(onClick = if (mfg.canManage) ({ edit(c) }) else null) {
            Row {
                Text("${c.elementName} • ${c.elementType}", Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
                if (mfg.canManage) IconButton(onClick = { mfg.run(MfgCostDelete(mfg, c), "حُذف عنصر التكلفة.") }) { Icon(Icons.Default.Delete, "حذف") }
            }
            Row {
                PurchaseFigure("معياري", pMoney(c.standardAmount), Modifier.weight(1f))
                PurchaseFigure("فعلي", pMoney(c.actualAmount), Modifier.weight(1f))
                PurchaseFigure("الانحراف", pMoney(c.variance), Modifier.weight(1f), emphasize = true)
            }
        }
    }
}

private fun LazyListScope.reports(mfg: MfgContext) {
    val orders = mfg.snapshot.manufacturingOrders
    item {
        Row {
            PurchaseFigure("التكلفة المعيارية", pMoney(orders.sumOf { it.standardPlannedTotal }), Modifier.weight(1f))
            PurchaseFigure("التكلفة الفعلية", pMoney(orders.sumOf { it.actualCompletedTotal }), Modifier.weight(1f))
        }
    }
    // Orders are grouped under the product name, or the code when the name is blank. Each card
    // sums the completed and planned quantities and the completed variance for the group.
    items(orders.groupBy { it.productName.ifBlank { it.productCode } }.toList(), key = { "r-" + it.first }) { (name, rows) ->
        PurchaseCard {
            Text(name, color = purchaseInk, fontWeight = FontWeight.Bold)
            Text("${pQty(rows.sumOf { it.completedQuantity })} / ${pQty(rows.sumOf { it.plannedQuantity })}", color = purchaseInk)
            Text("انحراف المنجز ${pMoney(rows.sumOf { it.completedVariance })}", color = purchaseMuted)
        }
    }
}

/**
 * Save stays disabled while [valid] is false. Dismissing the dialog and Cancel both call
 * [onDismiss].
 */
@Composable
private fun EditorDialog(title: String, valid: Boolean, onDismiss: () -> Unit, onSave: () -> Unit, fields: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { fields() } },
        confirmButton = { Button(onClick = onSave, enabled = valid) { Text("حفظ") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

@Composable
private fun NumberField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, { onChange(it.filter { c -> c.isDigit() || c == '.' }) }, label = { Text(label) }, singleLine = true)

@Composable
private fun BomEditor(source: ManufacturingBomComponent?, mfg: MfgContext, close: () -> Unit) {
    // The fields start from [source], or empty for a new record. remember has no key, so the
    // values hold while the dialog stays open.
    var product by remember { mutableStateOf(source?.productCode.orEmpty()) }
    var component by remember { mutableStateOf(source?.componentCode.orEmpty()) }
    var qty by remember { mutableStateOf(source?.quantity?.toString().orEmpty()) }
    var waste by remember { mutableStateOf(source?.wastePercent?.toString() ?: "0") }
    // A record needs a product code, a component code and a quantity above zero; waste may stay at
    // zero.
    EditorDialog("مكوّن BOM", product.isNotBlank() && component.isNotBlank() && (qty.toDoubleOrNull() ?: 0.0) > 0, close, {
        // The component is looked up by code ignoring case. Its name, cost and unit take
        // precedence over the source's, with "وحدة" as the last fallback for the unit.
        val part = mfg.snapshot.products.firstOrNull { it.code.equals(component.trim(), true) }
        val record = ManufacturingBomComponent(
            source?.bomNo ?: mfg.graph.nativeSyncRepository.nextManufacturingBomCode(mfg.snapshot.manufacturingBomComponents),
            product.trim(), component.trim(), part?.arabicName ?: source?.componentName.orEmpty(),
            qty.toDoubleOrNull() ?: 0.0, waste.toDoubleOrNull() ?: 0.0, part?.cost ?: source?.unitCost ?: 0.0, part?.unit ?: source?.unit ?: "وحدة",
        )
        // The dialog closes right after the save is started, without waiting for it. The outcome
        // shows in the screen's message.
        mfg.run(MfgBomSave(mfg, record), "حُفظ المكوّن."); close()
    }) {
        OutlinedTextField(product, { product = it }, label = { Text("كود المنتج النهائي") }, singleLine = true)
        OutlinedTextField(component, { component = it }, label = { Text("كود المكوّن") }, singleLine = true)
        NumberField("الكمية", qty) { qty = it }
        NumberField("نسبة الهدر %", waste) { waste = it }
    }
}

@Composable
private fun OrderEditor(source: ManufacturingOrder?, mfg: MfgContext, close: () -> Unit) {
    var product by remember { mutableStateOf(source?.productCode.orEmpty()) }
    var planned by remember { mutableStateOf(source?.plannedQuantity?.toString().orEmpty()) }
    var done by remember { mutableStateOf(source?.completedQuantity?.toString() ?: "0") }
    var actual by remember { mutableStateOf(source?.actualCost?.toString() ?: "0") }
    // A new order is due seven days after today, kept as the ISO text of LocalDate.
    var due by remember { mutableStateOf(source?.dueDate ?: LocalDate.now().plusDays(7).toString()) }
    EditorDialog("أمر تصنيع", product.isNotBlank() && (planned.toDoubleOrNull() ?: 0.0) > 0, close, {
        val item = mfg.snapshot.products.firstOrNull { it.code.equals(product.trim(), true) }
        // The standard cost is the sum of the product's BOM line costs. When that sum is zero, the
        // source's standard cost or zero is used.
        val standard = mfg.snapshot.manufacturingBomComponents.filter { it.productCode.equals(product.trim(), true) }.sumOf { it.standardLineCost }
        val plannedQty = planned.toDoubleOrNull() ?: 0.0
        val doneQty = done.toDoubleOrNull() ?: 0.0
        val record = ManufacturingOrder(
            source?.orderNo ?: mfg.graph.nativeSyncRepository.nextManufacturingOrderCode(mfg.snapshot.manufacturingOrders),
            product.trim(), item?.arabicName ?: source?.productName.orEmpty(), plannedQty, doneQty,
            if (standard > 0) standard else source?.standardCost ?: 0.0, actual.toDoubleOrNull() ?: 0.0,
            source?.costingTheory ?: "standard",
            when { doneQty >= plannedQty -> "مكتمل"; doneQty > 0 -> "قيد التنفيذ"; else -> "مخطط" },
            source?.plannedStartDate ?: LocalDate.now().toString(), due,
        )
        // Orders are saved straight through the repository, and the dialog closes at once.
        mfg.run({ mfg.graph.nativeSyncRepository.saveManufacturingOrder(mfg.tenant, record) }, "حُفظ أمر التصنيع."); close()
    }) {
        OutlinedTextField(product, { product = it }, label = { Text("كود المنتج") }, singleLine = true)
        NumberField("الكمية المخططة", planned) { planned = it }
        NumberField("الكمية المنجزة", done) { done = it }
        NumberField("التكلفة الفعلية للوحدة", actual) { actual = it }
        OutlinedTextField(due, { due = it }, label = { Text("تاريخ الاستحقاق") }, singleLine = true)
    }
}

@Composable
private fun CostEditor(source: ManufacturingCostElement?, mfg: MfgContext, close: () -> Unit) {
    var name by remember { mutableStateOf(source?.elementName.orEmpty()) }
    // A new element starts with the labor type, one of the three chip values below.
    var type by remember { mutableStateOf(source?.elementType ?: "عمالة") }
    var standard by remember { mutableStateOf(source?.standardAmount?.toString().orEmpty()) }
    var actual by remember { mutableStateOf(source?.actualAmount?.toString() ?: "0") }
    // Only the name is required; blank amounts are saved as zero.
    EditorDialog("عنصر تكلفة", name.isNotBlank(), close, {
        val record = ManufacturingCostElement(
            source?.elementCode ?: mfg.graph.nativeSyncRepository.nextManufacturingCostElementCode(mfg.snapshot.manufacturingCostElements),
            name.trim(), type, standard.toDoubleOrNull() ?: 0.0, actual.toDoubleOrNull() ?: 0.0, source?.costingTheory ?: "standard",
        )
        mfg.run(MfgCostSave(mfg, record), "حُفظ عنصر التكلفة."); close()
    }) {
        OutlinedTextField(name, { name = it }, label = { Text("الاسم") }, singleLine = true)
        PurchaseChips(listOf("مواد", "عمالة", "تكاليف غير مباشرة"), type, { type = it })
        NumberField("المبلغ المعياري", standard) { standard = it }
        NumberField("المبلغ الفعلي", actual) { actual = it }
    }
}

@Composable
internal fun ProgressBar(fraction: Float) {
    // The fraction is clamped to the range 0 to 1 before it is drawn.
    LinearProgressIndicator({ fraction.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
}
