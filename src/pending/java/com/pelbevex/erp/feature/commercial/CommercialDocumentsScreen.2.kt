/*
 * Shows a tabbed Compose screen for a tenant's sales and purchase documents: quotations, sales
 * orders, requisitions, purchase orders, purchase returns and purchase budgets. Screen state lives
 * in remembered variables; the selected tab drives the subtitle, the floating action button and
 * what the records panel shows. Data comes from a snapshot that refresh() loads from the sync
 * repository in a coroutine. Every document action reports a message and then calls refresh()
 * again. View and write permissions are passed in and checked per tab; access is granted per group
 * (sales or purchases), not per tab.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.R
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.launch

/**
 * Declaration order matters: the fallback tab and each group's jump target are the first matching
 * entry in this order.
 */
private enum class CommercialTab(val title: String) {
    QUOTATIONS("العروض"),
    SALES_ORDERS("الأوامر"),
    REQUISITIONS("الطلبات"),
    PURCHASE_ORDERS("أوامر الشراء"),
    PURCHASE_RETURNS("المرتجعات"),
    PURCHASE_BUDGETS("ميزانيات")
}

// Quotations and sales orders belong to sales; every other tab belongs to purchases.
private val CommercialTab.sales: Boolean
    get() = this == CommercialTab.QUOTATIONS || this == CommercialTab.SALES_ORDERS

/**
 * The complement of sales, so every tab belongs to exactly one of the two groups.
 */
private val CommercialTab.purchases: Boolean
    get() = !sales

/**
 * Only these four kinds open a document editor; returns and budgets are created through their own
 * dialog flags instead.
 */
private enum class EditorKind {
    QUOTATION,
    SALES_ORDER,
    REQUISITION,
    PURCHASE_ORDER
}

/**
 * The initialKind string picks the starting tab, and the four flags decide which tabs can be
 * opened and which allow creating or changing documents.
 */
@Composable
fun CommercialDocumentsScreen(
    graph: AppGraph,
    tenant: String,
    initialKind: String,
    canViewSales: Boolean,
    canViewPurchases: Boolean,
    canWriteSales: Boolean,
    canWritePurchases: Boolean
) {
    // Computed once on first composition; if the permission flags rule this tab out, the
    // LaunchedEffect below replaces it.
    var tab by remember { mutableStateOf(tab(initialKind, canViewSales)) }
    var snapshot by remember { mutableStateOf<NativeErpSnapshot?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var editor by remember { mutableStateOf<EditorKind?>(null) }
    var returnDialog by remember { mutableStateOf(false) }
    var budgetOpen by remember { mutableStateOf(false) }
    var editingBudget by remember { mutableStateOf<PurchaseBudget?>(null) }
    var convertingRequisition by remember { mutableStateOf<PurchaseRequisition?>(null) }
    val refreshScope = rememberCoroutineScope()

    // Both tabs in a group share one flag. For example, with canViewSales false, QUOTATIONS and
    // SALES_ORDERS are both refused.
    fun allowed(target: CommercialTab): Boolean =
        when (target) {
            CommercialTab.QUOTATIONS, CommercialTab.SALES_ORDERS -> canViewSales
            else -> canViewPurchases
        }

    fun canWrite(target: CommercialTab): Boolean =
        when (target) {
            CommercialTab.QUOTATIONS, CommercialTab.SALES_ORDERS -> canWriteSales
            else -> canWritePurchases
        }

    // Skips the call when there is no tenant or a refresh is already running, so repeated pulls or
    // action callbacks start at most one load at a time.
    fun refresh() {
        if (tenant.isBlank() || refreshing) return
        refreshing = true
        refreshScope.launch {
            // refresh = true asks the repository for fresh data, and the result replaces the whole
            // snapshot the panel reads.
            snapshot = graph.nativeSyncRepository.snapshot(tenant, refresh = true)
            refreshing = false
        }
    }

    // Opens the editor or dialog that creates a document of the current tab.
    fun openCreate() {
        when (tab) {
            CommercialTab.QUOTATIONS -> editor = EditorKind.QUOTATION
            CommercialTab.SALES_ORDERS -> editor = EditorKind.SALES_ORDER
            CommercialTab.REQUISITIONS -> editor = EditorKind.REQUISITION
            CommercialTab.PURCHASE_ORDERS -> editor = EditorKind.PURCHASE_ORDER
            CommercialTab.PURCHASE_RETURNS -> returnDialog = true
            CommercialTab.PURCHASE_BUDGETS -> {
                editingBudget = null
                budgetOpen = true
            }
        }
    }

    // Runs on first composition and whenever a view permission changes. If the current tab is no
    // longer allowed, it switches to the first allowed tab in declaration order, e.g. QUOTATIONS
    // becomes REQUISITIONS when only purchases are viewable. At least one permission must hold for
    // first to find a tab.
    LaunchedEffect(canViewSales, canViewPurchases) {
        tab = if (allowed(tab)) tab else CommercialTab.entries.first(::allowed)
    }

    AppScaffold(
        title = "المستندات التجارية",
        subtitle = when (tab) {
            CommercialTab.QUOTATIONS -> "عروض الأسعار"
            CommercialTab.SALES_ORDERS -> "أوامر البيع"
            CommercialTab.REQUISITIONS -> "طلبات الشراء"
            CommercialTab.PURCHASE_ORDERS -> "أوامر الشراء"
            CommercialTab.PURCHASE_RETURNS -> "مرتجعات الشراء"
            CommercialTab.PURCHASE_BUDGETS -> "ميزانيات الشراء"
        },
        onRefresh = ::refresh,
        isRefreshing = refreshing,
        fab = {
            if (allowed(tab) && canWrite(tab)) ExtendedFloatingActionButton(
                text = {
                    Text(
                        when (tab) {
                            CommercialTab.PURCHASE_RETURNS -> "مرتجع"
                            CommercialTab.PURCHASE_BUDGETS -> "موازنة"
                            else -> "إضافة"
                        }
                    )
                },
                icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                onClick = ::openCreate,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.surface
            )
        }
    ) {
        item {
            // Switching tabs clears the last action message so it does not carry over to another
            // tab.
            CommercialTabs(tab, ::allowed, onSelected = { tab = it; message = null })
        }

        item {
            // Each action callback passes graph and tenant to a helper. The helper's completion
            // lambda stores the returned text in message and then reloads the snapshot, so the
            // list shows the change.
            CommercialRecordsPanel(
                tab = tab,
                snapshot = snapshot,
                refresh = ::refresh,
                canWrite = canWrite(tab),
                onQuotationStatus = { quotation, status ->
                    updateQuotation(graph, tenant, quotation, status) { message = it; refresh() }
                },
                onSalesOrderStatus = { order, status ->
                    updateSalesOrder(graph, tenant, order, status) { message = it; refresh() }
                },
                onCreateInvoiceFromOrder = { order ->
                    createInvoiceFromOrder(graph, tenant, order) { message = it; refresh() }
                },
                onPurchaseOrderStatus = { order, status ->
                    updatePurchaseOrder(graph, tenant, order, status) { message = it; refresh() }
                },
                onConfirmReturn = { returnNote ->
                    confirmReturn(graph, tenant, returnNote) { message = it; refresh() }
                },
                onEditBudget = { budget -> editingBudget = budget; budgetOpen = true },
                onConvertRequisition = { convertingRequisition = it }
            )
        }
    }
}

@Composable
private fun CommercialTabs(
    selected: CommercialTab,
    allowed: (CommercialTab) -> Boolean,
    onSelected: (CommercialTab) -> Unit
) {
    // A group pill is active when at least one of its tabs is viewable; with today's permission
    // mapping, that means the group's view flag is set.
    val sales = CommercialTab.entries.any { it.sales && allowed(it) }
    val purchases = CommercialTab.entries.any { it.purchases && allowed(it) }
    Text(
        "الصفحة الرئيسية الحقيقية",
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.76f),
        style = MaterialTheme.typography.labelLarge
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Arguments are the label, whether the group is available, whether it shows as selected,
        // and the click action that jumps to the group's first tab (QUOTATIONS for sales,
        // REQUISITIONS for purchases).
        FilterPill(
            "المبيعات",
            sales,
            sales && selected.sales,
            { CommercialTab.entries.firstOrNull { it.sales }?.let(onSelected) }
        )
        FilterPill(
            "المشتريات",
            purchases,
            purchases && selected.purchases,
            { CommercialTab.entries.firstOrNull { !it.sales }?.let(onSelected) }
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every tab is drawn, and disallowed ones are shown disabled rather than hidden. The click
        // also checks allowed, so a tap cannot select a forbidden tab.
        CommercialTab.entries.forEach { target ->
            FilterChip(
                selected = selected == target,
                onClick = { if (allowed(target)) onSelected(target) },
                enabled = allowed(target),
                label = {
                    Text(
                        commercialTabLabel(target),
                        fontWeight = if (selected == target) FontWeight.SemiBold else FontWeight.Medium
                    )
                },
                shape = RoundedCornerShape(20.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.surface
                ),
                border = null,
                leadingIcon = {
                    Icon(
                        painter = painterResource(commercialTabIcon(target)),
                        contentDescription = null,
                        modifier = Modifier.size(17.dp)
                    )
                }
            )
        }
    }
}

/**
 * Maps the route's kind string to a tab. An unknown or empty kind defaults to QUOTATIONS when
 * sales are viewable, otherwise to REQUISITIONS. Purchase permission is not checked here, because
 * the screen's LaunchedEffect corrects it.
 */
private fun tab(kind: String, canViewSales: Boolean): CommercialTab =
    when (kind) {
        "quotation" -> CommercialTab.QUOTATIONS
        "sales_order" -> CommercialTab.SALES_ORDERS
        "requisition" -> CommercialTab.REQUISITIONS
        "purchase_order" -> CommercialTab.PURCHASE_ORDERS
        "return" -> CommercialTab.PURCHASE_RETURNS
        "budget" -> CommercialTab.PURCHASE_BUDGETS
        else -> if (canViewSales) CommercialTab.QUOTATIONS else CommercialTab.REQUISITIONS
    }

/**
 * Sales tabs share one icon and the two main purchase tabs share another; returns and budgets
 * reuse the inventory and finance icons.
 */
private fun commercialTabIcon(tab: CommercialTab): Int =
    when (tab) {
        CommercialTab.QUOTATIONS, CommercialTab.SALES_ORDERS -> R.drawable.tab_sales
        CommercialTab.REQUISITIONS, CommercialTab.PURCHASE_ORDERS -> R.drawable.tab_purchases
        CommercialTab.PURCHASE_RETURNS -> R.drawable.tab_inventory
        CommercialTab.PURCHASE_BUDGETS -> R.drawable.tab_finance
    }

/**
 * Returns the same text as each entry's title, chosen by an exhaustive when, so adding a tab
 * forces a label here.
 */
private fun commercialTabLabel(tab: CommercialTab): String =
    when (tab) {
        CommercialTab.QUOTATIONS -> "العروض"
        CommercialTab.SALES_ORDERS -> "الأوامر"
        CommercialTab.REQUISITIONS -> "الطلبات"
        CommercialTab.PURCHASE_ORDERS -> "أوامر الشراء"
        CommercialTab.PURCHASE_RETURNS -> "المرتجعات"
        CommercialTab.PURCHASE_BUDGETS -> "ميزانيات"
    }
