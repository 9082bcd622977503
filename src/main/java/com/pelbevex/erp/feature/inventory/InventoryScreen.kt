/*
 * Inventory: stock balances with filters, the movements ledger and the statistics, the share of
 * a balance report, and the quick add of an item (by hand or from a scanned barcode). Links lead
 * to item requests, brands and purchases, and to the home, sections and account tabs.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.RequestPage
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.products.ProductEditorDialog
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.rememberOpsSnapshot
import com.pelbevex.erp.feature.sales.col
import com.pelbevex.erp.feature.sales.shareReportQuietly
import com.pelbevex.erp.feature.supply.BarcodeCameraDialog
import kotlinx.coroutines.launch

/** The stock state of a product against its reorder and maximum levels. */
internal fun stockState(p: Product): String = when {
    // The checks run in this order and the first match wins. A negative balance is reported before
    // anything else, so a level test never sees it. For example, quantity 3 with reorder level 5
    // and maximum 2 gives the reorder state, because that test comes before the maximum test.
    p.quantity < 0 -> "رصيد سالب"
    // The comparison is exact, so a small positive remainder such as 0.001 falls through to the
    // level checks.
    p.quantity == 0.0 -> "نافد"
    // A reorder level of zero or less turns this check off; a quantity equal to the level counts
    // as needing a reorder.
    p.reorderLevel > 0 && p.quantity <= p.reorderLevel -> "يحتاج إعادة طلب"
    // A maximum of zero or less turns this check off; only a quantity strictly above the maximum
    // matches.
    p.maximumStock > 0 && p.quantity > p.maximumStock -> "زائد عن الحد الأعلى"
    else -> "متوفر"
}

/**
 * The balance report of [products]: the visible balance columns (by title; all when none is
 * given) in [columnOrder], with the incoming and outgoing quantities that [analytics] holds.
 */
internal fun inventoryBalanceReport(
    products: List<Product>,
    analytics: Map<String, InventoryProductAnalytics> = emptyMap(),
    visibleColumns: Set<String> = emptySet(),
    columnOrder: List<String> = emptyList(),
    filters: List<String> = emptyList(),
    period: String = "",
): PelbevexReport {
    // Each triple holds a column title, its width weight and the formatter for one product's cell.
    // The incoming and outgoing cells look up [analytics] by product code and show zero when the
    // code has no entry.
    val all: List<Triple<String, Float, (Product) -> String>> = listOf(
        Triple("اسم الصنف", 2.2f) { p: Product -> p.arabicName.ifBlank { p.englishName.ifBlank { p.code } } },
        Triple("الوحدة", 0.8f) { p: Product -> p.unit },
        Triple("الوارد", 0.9f) { p: Product -> pQty(analytics[p.code]?.incomingQuantity ?: 0.0) },
        Triple("المنصرف", 0.9f) { p: Product -> pQty(analytics[p.code]?.outgoingQuantity ?: 0.0) },
        Triple("الرصيد الحالي", 0.9f) { p: Product -> pQty(p.quantity) },
        Triple("تكلفة الوحدة", 1f) { p: Product -> pMoney(p.cost) },
        Triple("قيمة المخزون", 1.1f) { p: Product -> pMoney(p.quantity * p.cost) },
        Triple("الحالة", 1.2f) { p: Product -> stockState(p) },
    )
    // The item-name column is kept even when [visibleColumns] leaves it out, so every report has
    // at least one named column.
    val chosen = all.filter { visibleColumns.isEmpty() || it.first in visibleColumns || it.first == "اسم الصنف" }
        .sortedBy { c -> columnOrder.indexOf(c.first).let { if (it < 0) Int.MAX_VALUE else it } }
    // The code column always comes first. The third argument is true for every chosen column
    // except name, unit and status.
    val columns = listOf(col("الكود", 1f)) + chosen.map { col(it.first, it.second, it.first != "اسم الصنف" && it.first != "الوحدة" && it.first != "الحالة") }
    // Each row starts with the product code so that its cells line up with the column list built
    // above.
    val rows = products.map { p -> ReportRow(listOf(p.code) + chosen.map { it.third(p) }) }
    // The stock-value figure clamps negative quantities to zero, while the value column uses the
    // raw quantity. With quantity -2 and cost 5, the column shows -10 but the figure adds 0. The
    // out-of-stock count uses `<= 0`, so it includes negative balances.
    return PelbevexReport(
        title = "أرصدة المخزون",
        period = period,
        filters = filters,
        kpis = listOf(
            ReportKpi("الأصناف", products.size.toString()),
            ReportKpi("قيمة المخزون", pMoney(products.sumOf { it.quantity.coerceAtLeast(0.0) * it.cost })),
            ReportKpi("نافد", products.count { it.quantity <= 0 }.toString()),
        ),
        sections = listOf(ReportSection.Table("الأرصدة", columns, rows)),
        code = "INV",
    )
}

/**
 * The screen reads the tenant's snapshot, shows one of three tabs over it, and overlays the
 * new-item editor and the barcode scanner as dialogs driven by local state.
 */
@Composable
fun InventoryScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onItemRequests: () -> Unit,
    onBrands: () -> Unit,
    onHome: () -> Unit,
    onSections: () -> Unit,
    onPurchases: () -> Unit,
    onAccount: () -> Unit,
) {
    // Without a user the tenant is blank, and the snapshot is requested for that blank tenant.
    val tenant = user?.tenantId.orEmpty()
    // The snapshot value stays null until it has loaded. The whole screen branches on that null,
    // and a successful save replaces the value.
    val snapshot = rememberOpsSnapshot(graph, tenant)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states use plain remember, so they survive recomposition but not the activity being
    // recreated.
    var tab by remember { mutableStateOf(InventoryTab.Stock) }
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("الكل") }
    // A non-null draft opens the product editor. Its barcode, when set, comes from a scan that
    // matched no product.
    var newItem by remember { mutableStateOf<InventoryNewItem?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Owners of the system or tenant can manage inventory whatever their permissions; anyone else
    // needs the named permission.
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanManageInventory")
    // The same titles label the chips and map a tapped chip back to its tab, so they must stay
    // unique.
    val titles = mapOf(InventoryTab.Stock to "الأرصدة", InventoryTab.Movements to "الحركات", InventoryTab.Statistics to "الإحصاءات")
    Scaffold(containerColor = purchasePage, topBar = {
        PurchasePageBar("المخزون", onBack) {
            // The share button does nothing until the snapshot has loaded. The report gets no
            // analytics, so its incoming and outgoing columns show zero.
            IconButton(onClick = { snapshot.value?.let { s -> scope.launch { shareReportQuietly(context, inventoryBalanceReport(s.products)) } } }) { Icon(Icons.Default.Share, "مشاركة") }
            IconButton(onClick = onItemRequests) { Icon(Icons.Default.RequestPage, "طلبات الأصناف") }
            IconButton(onClick = onBrands) { Icon(Icons.Default.Sell, "الماركات") }
            IconButton(onClick = onPurchases) { Icon(Icons.Default.ShoppingCart, "المشتريات") }
        }
    }) { padding ->
        val current = snapshot.value
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    PurchaseAction("الرئيسية", Icons.Default.Apps, Modifier.weight(1f), onHome)
                    PurchaseAction("الأقسام", Icons.Default.Apps, Modifier.weight(1f), onSections)
                    PurchaseAction("الحساب", Icons.Default.AccountCircle, Modifier.weight(1f), onAccount)
                }
            }
            // A notice is shown above the loading text, so save and scan results stay visible.
            message?.let { item { PurchaseNotice(it) } }
            // Returning here adds no more items while loading, which also hides the add and scan
            // actions.
            if (current == null) { item { Text("جارٍ تحميل المخزون…", color = purchaseMuted) }; return@LazyColumn }
            if (canManage) item {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    PurchaseAction("صنف جديد", Icons.Default.Add, Modifier.weight(1f)) { newItem = InventoryNewItem() }
                    PurchaseAction("مسح باركود", Icons.Default.QrCodeScanner, Modifier.weight(1f)) { scanning = true }
                }
            }
            // The tapped title is turned back into a tab by finding the entry whose title equals
            // it.
            item { PurchaseChips(InventoryTab.entries.map { titles.getValue(it) }, titles.getValue(tab), { t -> tab = InventoryTab.entries.first { titles[it] == t } }) }
            when (tab) {
                InventoryTab.Stock -> {
                    // The stock and movements tabs share one query, so text typed in one tab
                    // filters the other.
                    item { PurchaseSearchBox(query, { query = it }, "ابحث بالاسم أو الكود أو الباركود") }
                    // These labels equal the strings stockState returns, so the filter below
                    // compares them directly.
                    item { PurchaseChips(listOf("الكل", "يحتاج إعادة طلب", "نافد", "رصيد سالب", "زائد عن الحد الأعلى"), filter, { filter = it }) }
                    // Code and Arabic name match without regard to case; the barcode match is
                    // case-sensitive.
                    val shown = current.products.filter {
                        (query.isBlank() || it.code.contains(query, true) || it.arabicName.contains(query, true) || it.barcode.contains(query)) &&
                            (filter == "الكل" || stockState(it) == filter)
                    }
                    items(shown, key = { "s-" + it.code }) { p ->
                        PurchaseCard {
                            Row {
                                Column(Modifier.weight(1f)) {
                                    Text(p.arabicName.ifBlank { p.code }, color = purchaseInk, fontWeight = FontWeight.Bold)
                                    Text("${p.code} • ${p.unit}", color = purchaseMuted)
                                }
                                PurchaseStatusPill(stockState(p))
                            }
                            Row {
                                PurchaseFigure("الرصيد", pQty(p.quantity), Modifier.weight(1f), emphasize = true)
                                PurchaseFigure("التكلفة", pMoney(p.cost), Modifier.weight(1f))
                                // The value is quantity times cost without clamping, so a negative
                                // balance shows a negative value.
                                PurchaseFigure("القيمة", pMoney(p.quantity * p.cost), Modifier.weight(1f))
                            }
                        }
                    }
                }
                InventoryTab.Movements -> {
                    // Movements are filtered by product name or code, then sorted newest first by
                    // comparing the date strings as text.
                    val moves = current.inventoryMovements.filter { query.isBlank() || it.productName.contains(query, true) || it.productCode.contains(query, true) }
                        .sortedByDescending { it.movementDate }
                    item { PurchaseSearchBox(query, { query = it }, "ابحث بالصنف") }
                    if (moves.isEmpty()) item { Text("لا توجد حركات.", color = purchaseMuted) }
                    // At most 300 movements are drawn. movementNo must be unique in the list,
                    // because LazyColumn rejects duplicate keys.
                    items(moves.take(300), key = { "m-" + it.movementNo }) { m ->
                        PurchaseCard {
                            Row {
                                Text("${m.productName.ifBlank { m.productCode }} • ${m.movementType}", Modifier.weight(1f), color = purchaseInk)
                                Text(pQty(m.quantity), color = purchaseInk, fontWeight = FontWeight.Bold)
                            }
                            // Only the first ten characters of the date text are shown.
                            Text("${m.movementDate.take(10)} • ${m.warehouse} • ${m.referenceNo}", color = purchaseMuted)
                        }
                    }
                }
                InventoryTab.Statistics -> {
                    val products = current.products
                    item {
                        Row {
                            PurchaseFigure("الأصناف", products.size.toString(), Modifier.weight(1f))
                            PurchaseFigure("قيمة المخزون", pMoney(products.sumOf { it.quantity.coerceAtLeast(0.0) * it.cost }), Modifier.weight(1f), emphasize = true)
                        }
                    }
                    item {
                        Row {
                            PurchaseFigure("نافد", products.count { it.quantity <= 0 }.toString(), Modifier.weight(1f))
                            // Counting through stockState leaves out zero and negative balances,
                            // since those states are checked before the reorder level.
                            PurchaseFigure("يحتاج طلب", products.count { stockState(it) == "يحتاج إعادة طلب" }.toString(), Modifier.weight(1f))
                            PurchaseFigure("الحركات", current.inventoryMovements.size.toString(), Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
    // The snapshot is read again outside the Scaffold, because `current` only exists inside its
    // content.
    val loaded = snapshot.value
    // The editor only appears once the snapshot has loaded; before that a draft waits without
    // showing.
    newItem?.let { draft ->
        if (loaded != null) {
            ProductEditorDialog(graph, loaded, null, { newItem = null }) { product ->
                // A scanned code replaces the one the form generated for a blank barcode field.
                val item = if (draft.barcode.isNotBlank()) product.copy(barcode = draft.barcode) else product
                // On success the saved snapshot replaces the screen's one and the dialog closes.
                // On failure the dialog stays open and the message shows the error.
                scope.launch {
                    runCatching { graph.nativeSyncRepository.saveProduct(tenant, item) }
                        .onSuccess { snapshot.value = it; newItem = null; message = "أُضيف الصنف ${item.arabicName}." }
                        .onFailure { message = it.message ?: "تعذر حفظ الصنف." }
                }
            }
        }
    }
    if (scanning) {
        BarcodeCameraDialog("مسح باركود", "وجّه الكاميرا إلى باركود الصنف", { code ->
            scanning = false
            // A scan matches a product by exact barcode or by code ignoring case. The first match
            // in the product list wins.
            val found = loaded?.products?.firstOrNull { it.barcode == code || it.code.equals(code, true) }
            // A known item switches to the stock tab and uses its code as the query, so the list
            // narrows to it. An unknown code opens the editor with a draft carrying that barcode.
            if (found != null) { tab = InventoryTab.Stock; query = found.code; message = "الصنف ${found.arabicName}: الرصيد ${pQty(found.quantity)}." }
            else { newItem = InventoryNewItem(barcode = code); message = "باركود جديد $code: أضف الصنف." }
        }, { scanning = false })
    }
}
