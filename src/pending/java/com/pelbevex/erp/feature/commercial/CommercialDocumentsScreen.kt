/*
 * Composable screen that hosts the commercial document lists for the signed-in user's tenant:
 * quotations, sales and purchase orders, requisitions, returns and budgets. It derives permission
 * flags from the user, picks an opening tab, and keeps all list and dialog state in remembered
 * holders. Those holders are passed to the tab actions, the list content and the dialog helpers,
 * which write back into them. The snapshot holder is seeded from the repository, then refreshed on
 * tenant change or manual refresh. Each dialog shows only while its holder is non-null or true,
 * and dismissing it resets that holder.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.R
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.PurchaseReturnDocument
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.domain.sourcing.SourcingNeed
import com.pelbevex.erp.feature.accounting.AccFilterSheet
import com.pelbevex.erp.feature.accounting.FilterChoices
import com.pelbevex.erp.feature.accounting.FilterPart
import com.pelbevex.erp.feature.accounting.PeriodLine
import com.pelbevex.erp.feature.common.ErpSheet
import com.pelbevex.erp.feature.common.ErrorLine
import com.pelbevex.erp.feature.common.PelbevexPageSkeleton
import com.pelbevex.erp.feature.common.PelbevexSkeletonPreset
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseDateField
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.SupplierSourcingWindow
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.sales.ChartCard
import com.pelbevex.erp.feature.sales.ErpListPage
import com.pelbevex.erp.feature.sales.FigureTile
import com.pelbevex.erp.feature.sales.SalesPeriod
import com.pelbevex.erp.feature.sales.ShareBars
import com.pelbevex.erp.feature.sales.ShareablePage
import com.pelbevex.erp.feature.sales.col
import com.pelbevex.erp.feature.templates.TemplatePrintButton
import com.pelbevex.erp.feature.templates.toPrintDoc
import com.pelbevex.erp.ui.theme.PelbevexScrollableTabRow
import com.pelbevex.erp.ui.theme.PelbevexTabRow
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CommercialDocumentsScreen(
    graph: AppGraph,
    user: AuthUser?,
    initialTab: String? = null,
    onBack: () -> Unit
) {
    // A null user or tenant id yields an empty tenant key, which still keys the snapshot holder
    // and the refresh effect below.
    val tenant = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    val canViewSales = hasPermission(user, "CanViewSales")
    val canWriteSales = hasPermission(user, "CanCreateSalesInvoice")
    val canViewPurchases = hasPermission(user, "CanViewPurchases")
    // System or tenant owners can always write purchases; other users need the purchase-order
    // approval permission rather than a separate create permission.
    val canWritePurchases = user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanApprovePurchaseOrder")
    // Unknown or missing tab keys open the quotations tab.
    val initial = remember(initialTab) {
        when (initialTab) {
            "SalesOrders" -> CommercialTab.SALES_ORDERS
            "PurchaseOrders" -> CommercialTab.PURCHASE_ORDERS
            "PurchaseRequisitions" -> CommercialTab.REQUISITIONS
            "PurchaseReturns" -> CommercialTab.PURCHASE_RETURNS
            "PurchaseBudgets" -> CommercialTab.PURCHASE_BUDGETS
            else -> CommercialTab.QUOTATIONS
        }
    }
    val tab = remember { mutableStateOf(initial) }
    // Keyed on tenant, so switching tenant discards the old snapshot and reseeds it from the
    // repository before the refresh effect runs.
    val snapshot = remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    val refreshing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // A non-null kind opens the editor dialog for that kind; the dialog's cancel callback sets it
    // back to null.
    val editor = remember { mutableStateOf<EditorKind?>(null) }
    val showReturnDialog = remember { mutableStateOf(false) }
    val showBudgetPlanner = remember { mutableStateOf(false) }
    val budgetEditing = remember { mutableStateOf<PurchaseBudget?>(null) }
    val requisitionToConvert = remember { mutableStateOf<PurchaseRequisition?>(null) }

    // Runs on first composition and again whenever tenant changes; the same helper backs the
    // page's pull-to-refresh callback.
    LaunchedEffect(tenant) { refreshSnapshot(tenant, scope, refreshing, graph, snapshot) }
    // Only the tabs on the same side (sales or purchases) as the initial tab are offered.
    val group = remember(initial) { CommercialTab.entries.filter { it.purchases == initial.purchases } }
    val title = tab.value.title
    ErpListPage(title, onBack, refreshing.value, { refreshSnapshot(tenant, scope, refreshing, graph, snapshot) }, actions = { CommercialTabContent(tab, canViewSales, canViewPurchases, canWriteSales, canWritePurchases, editor, showReturnDialog, budgetEditing, showBudgetPlanner) }) { padding ->
        CommercialListContent(group, canWriteSales, scope, graph, tenant, snapshot, canWritePurchases, canViewSales, canViewPurchases, tab, message, refreshing, requisitionToConvert, budgetEditing, showBudgetPlanner, padding)
    }
    editor.value?.let { requested ->
        CommercialEditorDialog(requested, snapshot.value, user, { editor.value = null }) { party, second, quantity, price, lines ->
            EditorSaveAction(scope, graph, tenant, requested, user, snapshot, message, editor, party, second, quantity, price, lines)
        }
    }
    if (showReturnDialog.value) {
        PurchaseReturnDialog(snapshot.value, { showReturnDialog.value = false }) { supplier, lines, note ->
            ReturnSubmitAction(scope, graph, tenant, snapshot, message, showReturnDialog, supplier, lines, note)
        }
    }
    if (showBudgetPlanner.value) {
        // Read once per composition, so both save callbacks act on the budget that was being
        // edited when the planner was shown.
        val editing = budgetEditing.value
        PurchaseBudgetPlanner(
            snapshot.value,
            editing,
            { showBudgetPlanner.value = false },
            { plan, result, name, notes ->
                BudgetPlanSaveAction(scope, graph, tenant, editing, snapshot, message, showBudgetPlanner, plan, result, name, notes)
            },
            { plan, installment ->
                BudgetInstallmentSaveAction(scope, graph, tenant, user, editing, snapshot, message, showBudgetPlanner, plan, installment)
            }
        )
    }
    // With no snapshot the supplier list is empty; the dialog title interpolates the requisition's
    // request number.
    requisitionToConvert.value?.let { requisition ->
        SupplierChoiceDialog(snapshot.value?.suppliers.orEmpty(), "تحويل ${requisition.requestNo} إلى أمر شراء", { requisitionToConvert.value = null }) { supplier ->
            SupplierSelectedAction(scope, graph, tenant, requisition, snapshot, message, requisitionToConvert, supplier)
        }
    }
}

/*
 * Shows a tabbed Compose screen for a tenant's sales and purchase documents: quotations, sales
 * orders, requisitions, purchase orders, purchase returns and purchase budgets. Screen state lives
 * in remembered variables; the selected tab drives the subtitle, the floating action button and
 * what the records panel shows. Data comes from a snapshot that refresh() loads from the sync
 * repository in a coroutine. Every document action reports a message and then calls refresh()
 * again. View and write permissions are passed in and checked per tab; access is granted per group
 * (sales or purchases), not per tab.
 */
/**
 * Declaration order matters: the fallback tab and each group's jump target are the first matching
 * entry in this order.
 */
// Quotations and sales orders belong to sales; every other tab belongs to purchases.
private val CommercialTab.sales: Boolean
    get() = this == CommercialTab.QUOTATIONS || this == CommercialTab.SALES_ORDERS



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

/*
 * Draws a commercial documents screen from state holders the caller owns. It filters the tab group
 * by view permission and shows a fixed or scrollable tab row. Below that it shows an access
 * message, a loading skeleton or the list for the selected tab. Most list callbacks pass the
 * tapped document, with the scope, graph, tenant, shared snapshot and message states, to handler
 * functions that can update the snapshot and the notice. The requisition conversion and budget-add
 * callbacks only write caller-held state.
 */
// Body of the commercial documents screen: the tab row, the notice, the access message and
// the list for the selected tab.
@Composable
fun CommercialDocumentsContent(
    pad: PaddingValues,
    group: List<CommercialTab>,
    canWriteSales: Boolean,
    scope: CoroutineScope,
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot?>,
    canWritePurchases: Boolean,
    canViewSales: Boolean,
    canViewPurchases: Boolean,
    tabState: MutableState<CommercialTab>,
    messageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>,
    requisitionToConvertState: MutableState<PurchaseRequisition?>,
    budgetEditingState: MutableState<PurchaseBudget?>,
    budgetOpenState: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize().padding(pad)) {
        // Keeps the order of `group` and drops tabs that `allowed` rejects for the current view
        // permissions, so sales and purchase tabs can disappear independently.
        val visibleTabs = group.filter { allowed(canViewSales, canViewPurchases, it) }
        // The row is drawn only with two or more visible tabs. With one or none there is no row,
        // but the content below still follows `tabState`.
        if (visibleTabs.size > 1) {
            // `indexOf` gives -1 when `tabState` holds a tab that is not visible. Coercing it to 0
            // highlights the first tab instead of passing a negative index. For example, a hidden
            // selected tab highlights index 0 while the body shows the access message.
            val selectedIndex = visibleTabs.indexOf(tabState.value).coerceAtLeast(0)
            // Up to three visible tabs use the fixed row. Four or more switch to the scrollable
            // row with 12 dp of edge padding.
            if (visibleTabs.size <= 3) {
                PelbevexTabRow(
                    selectedTabIndex = selectedIndex,
                ) {
                    // Each click lambda is remembered per tab and passes the shared `tabState` to
                    // `selectTab`, so the same instance is reused across recompositions.
                    visibleTabs.forEach { tab ->
                        Tab(
                            selected = tabState.value == tab,
                            onClick = remember(tab) { { selectTab(tab, tabState) } },
                            text = { Text(tab.title, maxLines = 1) },
                        )
                    }
                }
            } else {
                PelbevexScrollableTabRow(
                    selectedTabIndex = selectedIndex,
                    edgePadding = 12.dp,
                ) {
                    visibleTabs.forEach { tab ->
                        Tab(
                            selected = tabState.value == tab,
                            onClick = remember(tab) { { selectTab(tab, tabState) } },
                            text = { Text(tab.title, maxLines = 1) },
                        )
                    }
                }
            }
        }

        // Shows whatever text is in `messageState`. The handler functions below receive this same
        // state.
        PurchaseNotice(messageState.value)
        when {
            // The permission check runs before the loading and list branches. A tab held in
            // `tabState` but filtered out of the row shows the message, never its data.
            !allowed(canViewSales, canViewPurchases, tabState.value) -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("لا تملك صلاحية عرض هذا القسم.")
                }
            }
            // The skeleton appears only while the snapshot is still null and a refresh is running.
            // An existing snapshot stays visible during a refresh. A null snapshot with no refresh
            // falls through to the lists.
            snapshotState.value == null && refreshingState.value ->
                PelbevexPageSkeleton(Modifier.fillMaxSize(), PelbevexSkeletonPreset.LIST, 6)
            else -> {
                // This value can still be null, so every list below receives a nullable snapshot.
                val snapshot = snapshotState.value
                when (tabState.value) {
                    // The callbacks are rebuilt only when the scope, graph, tenant or snapshot
                    // holder changes. Otherwise the remembered lambdas keep pointing at the same
                    // state objects.
                    CommercialTab.QUOTATIONS -> QuotationsList(
                        snapshot = snapshot,
                        canWriteSales = canWriteSales,
                        onQuotationClick = remember(scope, graph, tenant, snapshotState) {
                            { quotation: SalesQuotation ->
                                handleQuotationClick(scope, graph, tenant, snapshotState, messageState, quotation)
                            }
                        },
                        onQuotationAction = remember(scope, graph, tenant, snapshotState) {
                            { quotation: SalesQuotation ->
                                handleQuotationAction(scope, graph, tenant, snapshotState, messageState, quotation)
                            }
                        },
                    )
                    CommercialTab.SALES_ORDERS -> SalesOrdersList(
                        snapshot = snapshot,
                        canWriteSales = canWriteSales,
                        onOrderClick = remember(scope, graph, tenant, snapshotState) {
                            { order: SalesOrder ->
                                handleSalesOrderClick(scope, graph, tenant, snapshotState, messageState, order)
                            }
                        },
                    )
                    // Converting calls no handler. It only records the requisition in
                    // `requisitionToConvertState` for whatever observes that state.
                    CommercialTab.REQUISITIONS -> RequisitionsList(
                        snapshot = snapshot,
                        canWritePurchases = canWritePurchases,
                        onConvertRequisition = remember {
                            { requisition: PurchaseRequisition -> requisitionToConvertState.value = requisition }
                        },
                        onRequisitionAction = remember(scope, graph, tenant, snapshotState) {
                            { requisition: PurchaseRequisition ->
                                handleRequisitionAction(scope, graph, tenant, snapshotState, messageState, requisition)
                            }
                        },
                    )
                    CommercialTab.PURCHASE_ORDERS -> PurchaseOrdersList(
                        snapshot = snapshot,
                        canWritePurchases = canWritePurchases,
                        onPurchaseOrderClick = remember(scope, graph, tenant, snapshotState) {
                            { document: PurchaseOrderDocument ->
                                handlePurchaseOrderClick(scope, graph, tenant, snapshotState, messageState, document)
                            }
                        },
                    )
                    // This branch receives no callbacks or write flag, so the returns list is
                    // given only the snapshot.
                    CommercialTab.PURCHASE_RETURNS -> PurchaseReturnsList(snapshotState.value)
                    CommercialTab.PURCHASE_BUDGETS -> PurchaseBudgetsList(
                        snapshot = snapshot,
                        canWritePurchases = canWritePurchases,
                        onAddBudget = remember {
                            { budget: PurchaseBudget ->
                                budgetEditingState.value = budget
                                // The budget is stored before the open flag is set. Both writes
                                // happen in the same click, so an observer of `budgetOpenState`
                                // sees the new budget when the flag turns true.
                                budgetOpenState.value = true
                            }
                        },
                        onBudgetClick = remember(snapshotState, this@Column, scope, graph, tenant) {
                            { budget: PurchaseBudget ->
                                handleBudgetClick(this@Column, scope, snapshotState, graph, tenant, messageState, budget)
                            }
                        },
                        onBudgetAction = remember(scope, graph, tenant, snapshotState) {
                            { budget: PurchaseBudget ->
                                handleBudgetAction(scope, graph, tenant, snapshotState, messageState, budget)
                            }
                        },
                    )
                }
            }
        }
    }
}

/*
 * Rolls a stored purchase budget plan forward into the next period, and lists sales quotations
 * with convert and delete actions. The budget helper parses the plan text, moves its period and
 * schedule, and refreshes end stock from the snapshot. The quotations list gives DocumentList the
 * snapshot's quotations, a quotation-number key and summary fields, then draws each one as a
 * DocumentCard.
 */
// Carries a budget plan over to the period right after it: every date moves by the plan's
// length in days and each line's end stock is refreshed from the current product stock.
// Returns null when the plan or its period can't be read.
private fun nextBudgetPlan(budget: PurchaseBudget, snapshot: NativeErpSnapshot?): BudgetPlan? {
    val plan = BudgetPlan.parse(budget.plan) ?: return null
    // If either period bound fails to parse, the whole plan is dropped, while an installment with
    // a bad date below keeps its old text.
    val from = runCatching { LocalDate.parse(plan.from) }.getOrNull() ?: return null
    val to = runCatching { LocalDate.parse(plan.to) }.getOrNull() ?: return null
    // DAYS.between excludes the end day, so one is added: a plan from day 1 to day 31 gives 30 + 1
    // = 31, and the new period starts the day after the old end.
    val shift = ChronoUnit.DAYS.between(from, to) + 1
    // A null snapshot gives an empty map, so every line keeps its old endStock; negative product
    // quantities are raised to zero.
    val stock = snapshot?.products.orEmpty().associateBy { it.code }
    return plan.copy(
        from = from.plusDays(shift).toString(),
        to = to.plusDays(shift).toString(),
        lines = plan.lines.map { line ->
            line.copy(endStock = stock[line.code]?.quantity?.coerceAtLeast(0.0) ?: line.endStock)
        },
        schedule = plan.schedule.map { installment ->
            installment.copy(
                date = runCatching { LocalDate.parse(installment.date).plusDays(shift).toString() }
                    .getOrDefault(installment.date),
            )
        },
    )
}

/**
 * A blank customer name falls back to the customer code, both in the summary fields and on the
 * card.
 */
@Composable private fun QuotationsList(snapshot: NativeErpSnapshot?, canWrite: Boolean, onConvert: (SalesQuotation) -> Unit, onDelete: (SalesQuotation) -> Unit) = DocumentList("عروض الأسعار", snapshot?.salesQuotations.orEmpty(), { it.quotationNo }, { DocFields(it.quotationNo, it.customerName.ifBlank { it.customerCode }, it.status, it.quotationDate, it.total) }) {
    DocumentCard(it.quotationNo, it.customerName.ifBlank { it.customerCode }, it.status, it.total, "صالح حتى ${it.validUntil}", actions = {
        if (canWrite) {
            // Convert and delete only pass the quotation to the caller's callbacks and are shown
            // only when canWrite is true.
            TextButton(onClick = { onConvert(it) }) { Text("إلى أمر بيع") }
            IconButton(onClick = { onDelete(it) }) { Icon(Icons.Default.Delete, null, modifier = Modifier.size(18.dp)) }
        }
    })
}

/*
 * Builds the commercial document lists for sales quotations, sales orders and purchase
 * requisitions from a snapshot that may be null. Each list passes its rows to DocumentList with a
 * key selector and a DocFields mapper, and renders each row as a DocumentCard whose trailing
 * actions depend on canWrite. Conversion and deletion go up to the caller through callbacks, while
 * the requisition list keeps its own state for the sourcing window.
 */
@Composable
private fun RowScope.quotationActions(
    snapshot: NativeErpSnapshot, q: SalesQuotation, canWrite: Boolean, onConvert: (SalesQuotation) -> Unit, onDelete: (SalesQuotation) -> Unit
) {
    // Printing is offered whatever the write permission, and it builds the print document from the
    // quotation on demand.
    TemplatePrintButton(snapshot, "عرض سعر") { q.toPrintDoc(it) }
    // The convert button appears only for writers, and only while the status does not contain the
    // same word as the button's label.
    if (canWrite && !q.status.contains("تحويل")) {
        TextButton(onClick = { onConvert(q) }) { Text("تحويل لأمر بيع", style = MaterialTheme.typography.labelSmall) }
    }
    if (canWrite) IconButton(onClick = { onDelete(q) }) { Icon(Icons.Default.Delete, "حذف", tint = MaterialTheme.colorScheme.error) }
}

@Composable
private fun SalesOrdersList(snapshot: NativeErpSnapshot?, canWrite: Boolean, onDelete: (SalesOrder) -> Unit) {
    // A null snapshot gives an empty list, so the list is still drawn.
    val orders = snapshot?.salesOrders.orEmpty()
    // A blank customer name falls back to the customer code, both in the row fields and on the
    // card.
    DocumentList("أوامر البيع", orders, { it.orderNo }, { DocFields(it.orderNo, it.customerName.ifBlank { it.customerCode }, it.status, it.orderDate, it.total) }) { o ->
        DocumentCard(o.orderNo, o.customerName.ifBlank { o.customerCode }, o.status, o.total, if (o.sourceQuotationNo.isNullOrBlank()) "أمر مباشر" else "من ${o.sourceQuotationNo}") {
            if (canWrite) IconButton(onClick = { onDelete(o) }) { Icon(Icons.Default.Delete, "حذف", tint = MaterialTheme.colorScheme.error) }
        }
    }
}

// The supplier sourcing window is shown for the requisition picked from the list.
@Composable
private fun RequisitionsList(snapshot: NativeErpSnapshot?, canWrite: Boolean, onConvert: (PurchaseRequisition) -> Unit, onDelete: (PurchaseRequisition) -> Unit) {
    // Null means no sourcing window is open. requisitionActions sets it through its last lambda,
    // and the window's close callback resets it to null.
    var sourcing by remember { mutableStateOf<PurchaseRequisition?>(null) }
    sourcing?.let { r ->
        SupplierSourcingWindow("طلب الشراء ${r.requestNo}", sourcingNeeds(r.lines), snapshot) { sourcing = null }
    }
    // A null snapshot gives an empty list here as well.
    val rfqs = snapshot?.purchaseRequisitions.orEmpty()
    DocumentList("طلبات الشراء", rfqs, { it.requestNo }, { DocFields(it.requestNo, it.department, it.status, it.requestDate, it.estimatedTotal) }) { r ->
        DocumentCard(r.requestNo, r.department, r.status, r.estimatedTotal, "مطلوب ${r.requiredDate}") { requisitionActions(r, canWrite, onConvert, onDelete) { sourcing = it } }
    }
}

/*
 * Shows purchase requisitions and purchase orders from the current snapshot as lists of document
 * cards. A null snapshot or a missing list shows as an empty list. Each list keeps its own
 * sourcing state. Tapping the schedule icon on a card stores that document, which opens a
 * SupplierSourcingWindow built from its lines. Dismissing the window clears the state again. Write
 * actions are shown only when canWrite is set, and they are passed back to the caller through
 * callbacks rather than done here.
 */
@Composable
fun RequisitionsList(
    snapshot: NativeErpSnapshot?,
    canWrite: Boolean,
    onDelete: (PurchaseRequisition) -> Unit,
    onConvert: (PurchaseRequisition) -> Unit
) {
    // Requisition whose lines are shown in the supplier sourcing window, or null when it is closed.
    val sourcing = remember { mutableStateOf<PurchaseRequisition?>(null) }
    // The window is composed only while a requisition is held. Its dismiss handler sets the state
    // back to null, which closes it on the next recomposition.
    sourcing.value?.let { requisition ->
        SupplierSourcingWindow(
            title = "طلب الشراء ${requisition.requisitionNo}",
            needs = sourcingNeeds(requisition.lines),
            snapshot = snapshot,
            onDismiss = { sourcing.value = null }
        )
    }
    DocumentList(
        title = "طلبات الشراء",
        rows = snapshot?.purchaseRequisitions.orEmpty(),
        key = { it.requisitionNo },
        fields = { DocFields(it.requisitionNo, it.requester.ifBlank { it.requiredDate }, it.status, it.totalAmount, it.requiredDate) }
    ) { r ->
        DocumentCard(
            no = r.requisitionNo,
            party = r.requester.ifBlank { r.requiredDate },
            status = r.status,
            total = r.totalAmount,
            detail = r.lines.size.toString() + " عنصر"
        ) {
            if (r.lines.isNotEmpty()) {
                // This button appears only for requisitions with lines, so the window never opens
                // with no needs. remember(r) reuses the same click lambda for a row until the row
                // object changes.
                IconButton(onClick = remember(r) { { sourcing.value = r } }) { Icon(Icons.Default.Schedule, null) }
            }
            // Conversion is offered only to writers, and only while the status text does not
            // contain the conversion word checked here. A requisition whose status already
            // contains it shows no convert button.
            if (canWrite && !r.status.contains("تحويل")) {
                // The lambda is keyed on onConvert as well as the row, so a new callback from the
                // caller replaces the remembered one.
                TextButton(onClick = remember(onConvert, r) { { onConvert(r) } }) { Text("تحويل لأمر شراء") }
            }
            if (canWrite) {
                IconButton(onClick = remember(onDelete, r) { { onDelete(r) } }) { Icon(Icons.Default.Delete, null) }
            }
        }
    }
}

/**
 * This mirrors RequisitionsList for purchase orders, but offers no convert action.
 */
@Composable
private fun PurchaseOrdersList(snapshot: NativeErpSnapshot?, canWrite: Boolean, onDelete: (PurchaseOrderDocument) -> Unit) {
    // Order whose lines are shown in the supplier sourcing window, or null when it is closed.
    val sourcing = remember { mutableStateOf<PurchaseOrderDocument?>(null) }
    sourcing.value?.let { order ->
        SupplierSourcingWindow(
            title = "أمر الشراء ${order.orderNo}",
            needs = sourcingNeeds(order.lines),
            snapshot = snapshot,
            onDismiss = { sourcing.value = null }
        )
    }
    DocumentList(
        title = "أوامر الشراء",
        rows = snapshot?.purchaseOrders.orEmpty(),
        key = { it.orderNo },
        fields = {
            DocFields(
                it.orderNo,
                it.supplierName.ifBlank { it.supplierCode },
                it.status,
                it.orderDate,
                it.total
            )
        }
    ) { o ->
        DocumentCard(
            no = o.orderNo,
            party = o.supplierName.ifBlank { o.supplierCode },
            status = o.status,
            total = o.total,
            detail = o.sourceRequisitionNo.takeIf { it.isNotBlank() }?.let { "من $it" } ?: "أمر مباشر"
        ) {
            // Printing is shown whatever canWrite is. The print document is built from the order
            // only when the button supplies the company.
            TemplatePrintButton(snapshot, "أمر شراء") { company -> o.toPrintDoc(company) }
            if (o.lines.isNotEmpty()) {
                IconButton(onClick = remember(o) { { sourcing.value = o } }) { Icon(Icons.Default.Schedule, null) }
            }
            if (canWrite) {
                IconButton(onClick = remember(onDelete, o) { { onDelete(o) } }) { Icon(Icons.Default.Delete, null) }
            }
        }
    }
}

/*
 * Builds two purchasing document lists from a possibly null snapshot: purchase returns and
 * purchase budgets. Each list passes its rows, a remembered key lambda and a remembered field
 * extractor to DocumentList, and renders one DocumentCard per row. Budget cards also measure
 * actual invoice spend against the budget, and show edit, copy and delete actions only when
 * canWrite is set.
 */
@Composable
private fun PurchaseReturnsList(snapshot: NativeErpSnapshot?) {
    // A null snapshot yields an empty list rather than skipping the call.
    val rows = snapshot?.purchaseReturns.orEmpty()
    // remember keeps the same lambda instance across recompositions.
    val keyOf = remember { { r: PurchaseReturnDocument -> r.returnNo } }
    // Party falls back to supplierCode when supplierName is blank, the same rule the card uses
    // below.
    val fieldsOf = remember { { r: PurchaseReturnDocument -> DocFields(r.returnNo, r.supplierName.ifBlank { r.supplierCode }, r.status, r.returnDate, r.total) } }
    DocumentList("مرتجعات المشتريات", rows, keyOf, fieldsOf) { r ->
        DocumentCard(
            no = r.returnNo,
            party = r.supplierName.ifBlank { r.supplierCode },
            status = r.status,
            total = r.total,
            detail = "فاتورة ${r.originalInvoiceNo} • ${r.reason}",
            actions = {
                TemplatePrintButton(snapshot, "مرتجع مشتريات") { c: String -> r.toPrintDoc(c) }
            },
        )
    }
}

@Composable
private fun PurchaseBudgetsList(
    snapshot: NativeErpSnapshot?,
    canWrite: Boolean,
    onOpen: (PurchaseBudget) -> Unit,
    onCopy: (PurchaseBudget) -> Unit,
    onDelete: (PurchaseBudget) -> Unit,
) {
    // Invoices are read once per list, not per card, and every budget row reuses them.
    val invoices = snapshot?.purchaseInvoices.orEmpty()
    val rows = snapshot?.purchaseBudgets.orEmpty()
    val keyOf = remember { { b: PurchaseBudget -> b.budgetNo } }
    // Budgets carry no document date, so the date field is an empty string.
    val fieldsOf = remember { { b: PurchaseBudget -> DocFields(b.budgetNo, "الفترة ${b.period}", b.status, "", b.totalBudget) } }
    DocumentList("موازنات المشتريات", rows, keyOf, fieldsOf) { b ->
        val plan = BudgetPlan.parse(b.plan)
        // Without a plan, the actual spend is the total of invoices dated in the budget period.
        val actual = if (plan != null) PurchaseBudgetMath.actual(invoices, plan.from, plan.to)
            else invoices.filter { it.invoiceDate.startsWith(b.period) }.sumOf { it.total }
        // For example, 750 spent of 1000 gives 75. A zero or negative budget shows 0 instead of
        // dividing by it.
        val used = if (b.totalBudget > 0) actual / b.totalBudget * 100.0 else 0.0
        val detail = buildString {
            if (plan != null) append("${plan.lines.size} صنفًا • ${plan.schedule.size} دفعات • ")
            // Locale.US keeps Western digits in the percentage. The remaining amount goes negative
            // when spend exceeds the budget.
            append("الفعلي ${money(actual)} (${"%.0f".format(Locale.US, used)}%) • المتبقي ${money(b.totalBudget - actual)}")
        }
        DocumentCard(
            no = b.budgetNo,
            party = "الفترة ${b.period}",
            status = b.status,
            total = b.totalBudget,
            detail = detail,
            onClick = { onOpen(b) },
            actions = {
                if (canWrite && plan != null) {
                    // Copying requires a parsed plan, because it works from the plan's schedule.
                    IconButton(onClick = { onCopy(b) }) { Icon(Icons.Default.ContentCopy, contentDescription = "إنشاء فواتير مشتريات من الجدول", modifier = Modifier.size(18.dp)) }
                }
                if (canWrite) {
                    IconButton(onClick = { onDelete(b) }) { Icon(Icons.Default.Delete, contentDescription = "حذف", modifier = Modifier.size(18.dp)) }
                }
            },
        )
    }
}

/*
 * Private building blocks for commercial document screens. A card lays out one document with its
 * party, number, status pill, optional detail and money total above actions the caller supplies.
 * Two helpers feed status shares into share bars and turn document lines into sourcing needs. The
 * functions share no state.
 */
@Composable
private fun ColumnScope.documentListShareBars(byStatus: List<Pair<String,Double>>, shown: List<Pair<*, DocFields>>) {
    // The bars are scaled by the summed totals of the shown documents, not by the sum of the
    // byStatus values.
    ShareBars(byStatus, shown.sumOf { it.second.total })
}

/**
 * Lines with zero or negative quantity are dropped, so quantities 3, 0 and -1 yield one need.
 */
private fun sourcingNeeds(lines: List<CommercialLine>): List<SourcingNeed> = lines
    .filter { it.quantity > 0 }
    .map { line -> SourcingNeed(line.productCode.ifBlank { line.productName }, line.productCode, line.productName, line.unit, line.quantity, line.unitPrice) }

@Composable
private fun DocumentCard(no: String, party: String, status: String, total: Double, detail: String, onClick: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit) {
    PurchaseCard(onClick = onClick) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank party shows the document number instead, so the title line is never
                // empty.
                Text(party.ifBlank { no }, color = purchaseInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(no, color = purchaseMuted, fontSize = 12.sp)
            }
            // A blank status shows a fixed default label instead.
            PurchaseStatusPill(status.ifBlank { "مسودة" })
        }
        // The detail text is skipped when blank and is capped at two lines.
        if (detail.isNotBlank()) Text(detail, color = purchaseMuted, fontSize = 12.5.sp, maxLines = 2)
        HorizontalDivider(thickness = .5.dp, color = purchaseHairline)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the total take the spare width and pushes the actions to the row's
            // end.
            Text("${money(total)} ر.س", Modifier.weight(1f), color = purchaseInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            actions()
        }
    }
}

/*
 * A Compose dialog for editing a commercial document whose kind is given by EditorKind, with all
 * form state held here in remembered values. Products from the snapshot are filtered by the search
 * text, and add turns a picked product into a document line. An optional supplier sourcing window
 * can replace the lines, supplier and notes through setter lambdas. editorBody receives every
 * value paired with its setter, so it changes the state owned here. round2 rounds amounts to
 * cents.
 */
@Composable
private fun CommercialEditorDialog(
    kind: EditorKind,
    snapshot: NativeErpSnapshot?,
    user: AuthUser,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, List<CommercialLine>) -> Unit
) {
    // isSales decides whether add prices lines at retail price or at cost.
    val isSales = kind == EditorKind.QUOTATION || kind == EditorKind.SALES_ORDER
    // Only requisitions are exempt from needing a customer or supplier.
    val requiresParty = kind != EditorKind.REQUISITION
    var customer by remember { mutableStateOf<Customer?>(null) }
    var supplier by remember { mutableStateOf<Supplier?>(null) }
    var partyMenu by remember { mutableStateOf(false) }
    var department by remember { mutableStateOf("المشتريات") }
    // The default date is seven days ahead for quotations and five for every other kind, kept as
    // an ISO text date.
    var date by remember { mutableStateOf(LocalDate.now().plusDays(if (kind == EditorKind.QUOTATION) 7 else 5).toString()) }
    var notes by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var lines by remember { mutableStateOf<List<CommercialLine>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var showSourcing by remember { mutableStateOf(false) }
    val products = snapshot?.products.orEmpty()
    // The filter reruns only when products or search change. A blank query yields an empty list;
    // otherwise the first seven products whose code, barcode or either name contains the query,
    // ignoring case.
    val matched = remember(products, search) {
        search.trim().takeIf { it.isNotEmpty() }?.let { query ->
            products.filter {
                it.code.contains(query, ignoreCase = true) || it.barcode.contains(query, ignoreCase = true) ||
                    it.arabicName.contains(query, ignoreCase = true) || it.englishName.contains(query, ignoreCase = true)
            }.take(7)
        }.orEmpty()
    }

    // Adds one unit of the product, raising the quantity of any line that already holds its code.
    fun add(product: Product) {
        val price = if (isSales) product.retailPrice else product.cost
        // Codes are compared ignoring case, so "ab1" and "AB1" fall on the same line.
        val existing = lines.indexOfFirst { it.productCode.equals(product.code, ignoreCase = true) }
        lines = if (existing >= 0) {
            lines.map { line -> if (line.productCode.equals(product.code, ignoreCase = true)) line.copy(quantity = line.quantity + 1.0) else line }
        } else lines + CommercialLine(product.code, product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }, product.unit, 1.0, price)
        // Clearing the search also empties matched, which hides the suggestions after a pick.
        search = ""
    }

    // The window's selection callback writes back through the same setters that editorBody uses.
    if (showSourcing) {
        SupplierSourcingWindow(
            title = if (kind == EditorKind.REQUISITION) "طلب شراء جديد" else "أمر شراء جديد",
            needs = sourcingNeeds(lines),
            snapshot = snapshot,
            importAsRequisitions = kind == EditorKind.REQUISITION,
            onSelectResult = { result, score ->
                sourcingResultSelected(snapshot, kind, lines, { lines = it }, { supplier = it }, { notes = it }, result, score)
            },
            onDismiss = { showSourcing = false }
        )
    }
    ErpSheet(onDismiss, false) {
        editorBody(
            kind, requiresParty, isSales, snapshot, matched, onDismiss, onSave,
            partyMenu, { partyMenu = it },
            customer, { customer = it },
            supplier, { supplier = it },
            department, { department = it },
            date, { date = it },
            search, { search = it },
            lines, { lines = it },
            { showSourcing = it },
            notes, { notes = it },
            error, { error = it },
            { add(it) }
        )
    }
}

// Rounds to two decimal places, halves rounding up.
private fun round2(value: Double) = Math.round(value * 100.0) / 100.0

/*
 * Builds a modal sheet for recording a return of goods against a purchase invoice. The user picks
 * an invoice from a dropdown filled by activePurchaseInvoices, and that choice seeds a per-item
 * quantity map. Each item row then edits this map and shows the remaining returnable quantity from
 * remainingPurchaseReturnQuantity. On save, validatePurchaseReturn checks the map; only a null
 * result passes the invoice id, quantities and reason to onSave, otherwise the returned message is
 * shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PurchaseReturnDialog(
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onSave: (String, Map<String, Double>, String) -> Unit
) {
    // Stays null until an invoice is picked; while null, the quantity rows are hidden and the save
    // button does nothing.
    var selected by remember { mutableStateOf<PurchaseInvoice?>(null) }
    var invoiceMenu by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("مرتجع مشتريات") }
    // Keyed by itemId and backed by snapshot state, so row edits recompose the rows. Items sharing
    // an itemId collapse into one entry, with the last item's quantity winning.
    val quantities = remember { mutableStateMapOf<String, Double>() }
    var error by remember { mutableStateOf<String?>(null) }
    ErpSheet(onDismiss, false, content = {
        ErpSheetHeader("مرتجع مشتريات", onDismiss)
        ErpBox {
            ExposedDropdownMenuBox(
                expanded = invoiceMenu,
                onExpandedChange = { invoiceMenu = !invoiceMenu },
                modifier = Modifier.fillMaxWidth()
            ) {
                OutlinedTextField(
                    value = selected?.let { "${it.invoiceNumber} - ${it.supplierName}" }.orEmpty(),
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("فاتورة مشتريات") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(invoiceMenu) },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(invoiceMenu, { invoiceMenu = false }) {
                    activePurchaseInvoices(snapshot).forEach { invoice ->
                        DropdownMenuItem(
                            { Text("${invoice.invoiceNumber} - ${invoice.supplierName}") },
                            {
                                selected = invoice
                                // Clearing first drops quantities left from a previously picked
                                // invoice; each item is then seeded with its full invoice
                                // quantity, e.g. items A=5 and B=2 yield {A: 5.0, B: 2.0}.
                                quantities.clear()
                                invoice.items.forEach { item -> quantities[item.itemId] = item.quantity }
                                invoiceMenu = false
                            }
                        )
                    }
                }
            }
            selected?.let { invoice ->
                Text("الكميات المرتجعة", style = MaterialTheme.typography.titleMedium)
                invoice.items.forEach { item ->
                    val remaining = remainingPurchaseReturnQuantity(snapshot, invoice, item)
                    // An itemId with no entry in the map is displayed as 0.0.
                    ErpQuantityRow(item.itemName, quantities[item.itemId] ?: 0.0, remaining, { value ->
                        quantities[item.itemId] = value
                        // Any edit clears a stale validation message until the next save attempt.
                        error = null
                    })
                }
            }
            OutlinedTextField(reason, { reason = it }, label = { Text("السبب") })
            error?.let { Text(it, color = ErpColors.Red) }
            ErpPrimaryButton("حفظ مرتجع المشتريات", {
                // With no invoice selected, the click returns early and leaves the error state
                // unchanged.
                val invoice = selected ?: return@ErpPrimaryButton
                val validation = validatePurchaseReturn(snapshot, invoice, quantities)
                if (validation != null) {
                    error = validation
                } else {
                    // toMap hands the caller a separate read-only copy rather than the live state
                    // map.
                    onSave(invoice.id, quantities.toMap(), reason)
                }
            }, modifier = Modifier.fillMaxWidth(), material = true, icon = Icons.AutoMirrored.Filled.AssignmentReturn)
            ErpSecondaryButton("إغلاق", onDismiss)
        }
    })
}

/*
 * Renders the purchase return sheet as one lazy column whose state lives in holders the caller
 * owns and passes in, so what the user enters is still there when save is pressed. Choosing an
 * invoice in the picker goes through selectInvoiceForReturn and sets the selection. Once an
 * invoice is selected, one quantity field appears for each of its lines, stored by product code in
 * the shared map. The save button passes that map, the selection, the reason and the error holder
 * to confirmPurchaseReturn, along with onSave.
 */
// Content of the purchase return sheet: the invoice picker, the returned quantities per line,
// the reason field, any error line, and the cancel and save buttons.
@Composable
private fun ColumnScope.PurchaseReturnSheetContent(
    snapshot: NativeErpSnapshot?,
    onDismiss: () -> Unit,
    onSave: (PurchaseInvoice, Map<String, String>, String) -> Unit,
    invoiceMenu: MutableState<Boolean>,
    selected: MutableState<PurchaseInvoice?>,
    quantities: SnapshotStateMap<String, String>,
    reason: MutableState<String>,
    error: MutableState<String?>,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item { Text("مرتجع مشتريات") }
        item {
            Box {
                // Tapping the button only opens the menu. Its label shows the selected invoice's
                // number and supplier, or a prompt while nothing is selected.
                OutlinedButton(onClick = { invoiceMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        selected.value?.let { "${it.invoiceNo} \u2022 ${it.supplierName}" }
                            ?: "اختر فاتورة الشراء"
                    )
                }
                // Dismissing the menu closes it and leaves the selection as it was. Picking an
                // item passes the quantities map and both state holders to selectInvoiceForReturn,
                // so that call can update all of them together.
                DropdownMenu(expanded = invoiceMenu.value, onDismissRequest = { invoiceMenu.value = false }) {
                    // The menu lists at most the first 100 invoices.
                    (snapshot?.purchaseInvoices ?: emptyList()).take(100).forEach { inv ->
                        DropdownMenuItem(
                            text = { Text("${inv.invoiceNo} \u2022 ${inv.supplierName} \u2022 ${money(inv.total)}") },
                            onClick = { selectInvoiceForReturn(inv, quantities, selected, invoiceMenu) },
                        )
                    }
                }
            }
        }
        // Quantity fields exist only after an invoice is selected. Product codes must be unique
        // within an invoice, because each one is both the lazy-list key and the map key. A code
        // with no map entry shows an empty field, and typed text is stored raw, with no parsing
        // here.
        selected.value?.let { invoice ->
            items(invoice.lines, key = { it.productCode }) { line ->
                OutlinedTextField(
                    value = quantities[line.productCode].orEmpty(),
                    onValueChange = { quantities[line.productCode] = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(line.productCode) },
                    singleLine = true,
                )
            }
        }
        item {
            OutlinedTextField(
                value = reason.value,
                onValueChange = { reason.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("سبب المرتجع") },
                minLines = 2,
            )
        }
        // The error row is added only while a message is set.
        error.value?.let { message ->
            item { ErrorLine(message) }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("إلغاء") }
                // Save does no checking in this composable. The raw text values go to
                // confirmPurchaseReturn, which also gets the error holder, so any message it sets
                // appears in the row above.
                Button(onClick = { confirmPurchaseReturn(quantities, onSave, selected, error, reason) }) {
                    Text("حفظ")
                }
            }
        }
    }
}

/*
 * Two helpers drive the state of a purchase-return dialog. Choosing an invoice clears the
 * quantities entered for the previous one. Submitting parses the entered quantities and checks
 * them against the lines of the selected invoice. It then either sets an error message or passes
 * the invoice number, the quantities and the reason to onSave.
 */
// Picks an invoice in the purchase-return dialog, resets the entered quantities and closes the menu.
private fun selectInvoice(
    invoice: PurchaseInvoice,
    quantities: SnapshotStateMap<String, String>,
    selected: MutableState<PurchaseInvoice?>,
    invoiceMenu: MutableState<Boolean>
) {
    selected.value = invoice
    // Quantities are keyed by product code, so entries made for a previously selected invoice must
    // not carry over.
    quantities.clear()
    invoiceMenu.value = false
}

// Validates the entered return quantities against the selected invoice before saving.
private fun submitReturn(
    quantities: SnapshotStateMap<String, String>,
    onSave: (String, Map<String, Double>, String) -> Unit,
    selected: MutableState<PurchaseInvoice?>,
    error: MutableState<String>,
    reason: MutableState<String>
) {
    val invoice = selected.value
    // Blank, unparsable, zero or negative entries are dropped, e.g. {"A":"2","B":"","C":"0"}
    // becomes {A=2.0}.
    val selectedLines = quantities.mapNotNull { (code, value) ->
        value.toDoubleOrNull()?.takeIf { it > 0.0 }?.let { code to it }
    }.toMap()
    // The checks run in order, and the first failure sets the error and returns without saving.
    if (invoice == null) {
        error.value = "\u0627\u062e\u062a\u0631 \u0641\u0627\u062a\u0648\u0631\u0629 \u0627\u0644\u0634\u0631\u0627\u0621."
        return
    }
    if (selectedLines.isEmpty()) {
        error.value = "\u0623\u062f\u062e\u0644 \u0643\u0645\u064a\u0629 \u0645\u0631\u062a\u062c\u0639 \u0648\u0627\u062d\u062f\u0629 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644."
        return
    }
    // The comparison is strictly greater-than, so entering 3 for a line bought at quantity 3
    // passes, while 5 sets the error.
    val exceeds = invoice.lines.any { line ->
        (selectedLines[line.productCode] ?: 0.0) > line.quantity
    }
    if (exceeds) {
        error.value = "\u0643\u0645\u064a\u0629 \u0627\u0644\u0645\u0631\u062a\u062c\u0639 \u0623\u0643\u0628\u0631 \u0645\u0646 \u0627\u0644\u0643\u0645\u064a\u0629 \u0627\u0644\u0645\u0634\u062a\u0631\u0627\u0629."
        return
    }
    // onSave is reached only after every check passes, and error is left unchanged here.
    onSave(invoice.invoiceNo, selectedLines, reason.value)
}

/*
 * Shows a generic document list: each row is paired with its extracted fields once and sorted by
 * date, then narrowed by query, period and status state. That one filtered list feeds both the
 * shareable report and the lazy list, so the report covers exactly the rows shown.
 */
/** Document list sorted newest first, with period/status/text filters and a shareable report. */
@Composable
private fun <T> DocumentList(
    title: String,
    rows: List<T>,
    key: (T) -> String,
    fields: (T) -> DocFields,
    row: @Composable (T) -> Unit,
) {
    // State is keyed on title, so a list with another title starts with an empty query and no
    // period or status filter.
    var query by remember(title) { mutableStateOf("") }
    var period by remember(title) { mutableStateOf(SalesPeriod.All) }
    var status by remember(title) { mutableStateOf("الكل") }
    // fields runs once per row and is cached until rows changes; dates are compared as strings,
    // newest first.
    val all = remember(rows) {
        rows.map { it to fields(it) }.sortedByDescending { it.second.date }
    }
    // A blank status counts as a draft
    val statuses = remember(all) {
        // The first entry is the no-filter sentinel; distinct keeps each status once, in order of
        // first appearance.
        listOf("الكل") + all.map { (_, f) -> f.status.ifBlank { "مسودة" } }.distinct()
    }
    val shown = remember(all, query, period, status) {
        val q = query.trim()
        // Rows with a blank date pass every period; the trimmed query matches number or party,
        // ignoring case.
        all.filter { (_, f) ->
            (f.date.isBlank() || period.contains(f.date)) &&
                (status == "الكل" || f.status.ifBlank { "مسودة" } == status) &&
                (q.isBlank() || f.no.contains(q, true) || f.party.contains(q, true))
        }
    }
    val dated = all.any { it.second.date.isNotBlank() }
    // Only period and status count as active filters; the text query is left out.
    val filters = listOf(
        period != SalesPeriod.All,
        status != "الكل",
    ).count { it }
    AccFilterSheet(filters, { period = SalesPeriod.All; status = "الكل" }) {
        if (dated) FilterPart("الفترة") { FilterChoices(SalesPeriod.entries.map { it.title }, period.title) { t -> period = SalesPeriod.entries.first { it.title == t } } }
        // The part appears only with two or more real statuses; for example, a sentinel plus one
        // draft status gives size 2 and hides it.
        if (statuses.size > 2) FilterPart("الحالة") { FilterChoices(statuses, status) { status = it } }
    }
    ShareablePage {
        buildReport(shown, title, period, status)
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        documentRows(all, shown, key, query, period, status, row)
    }
}

/*
 * Builds the shared parts of a commercial document list: a status filter, a printable report, and
 * the lazy-list content. The caller owns the search, period and status states and passes in shown,
 * an already-filtered list of (item, DocFields) pairs. The filter writes status, and the report
 * and content read it. Every count and total is worked out from shown, so the screen and the
 * report match what is visible.
 */
/**
 * Writes the chosen option straight into the shared status state, which the report and the content
 * then read.
 */
@Composable
private fun ColumnScope.documentListFilters(
    statuses: List<String>, status: MutableState<String>,
) {
    FilterChoices(options = statuses, selected = status.value, onSelect = { status.value = it })
}

/** تقرير القائمة التفصيلية — يطبع ما هو معروض فعلاً. */
private fun documentListReport(
    shown: List<Pair<String, DocFields>>, title: String,
    period: MutableState<SalesPeriod>, status: MutableState<String>,
): PelbevexReport {
    // The scope lists only an active status filter; "الكل" adds nothing, which leaves the scope
    // empty.
    val scope = buildList {
        status.value.takeIf { it != "الكل" }?.let { add("الحالة: $it") }
    }
    val cols = listOf(
        col("الرقم", 1.2f), col("الطرف", 1.8f), col("التاريخ", 1.0f), col("الحالة", 1.0f),
        col("الإجمالي", 1.1f, true),
    )
    // Dates are cut to their first 10 characters, and a blank status prints as "مسودة"; one Total
    // row is added, so documents of 100 and 50 give three rows ending in 150.
    val rows = shown.map { (_, d) ->
        ReportRow(listOf(d.no, d.party, d.date.take(10), d.status.ifBlank { "مسودة" },
            money(d.total)))
    } + ReportRow(listOf("الإجمالي", "", "", "", money(shown.sumOf { it.second.total })),
        style = RowStyle.Total)
    return PelbevexReport(
        title = title, period = period.value.title, scope = scope,
        kpis = listOf(ReportKpi("العدد", shown.size.toString()),
            ReportKpi("الإجمالي", money(shown.sumOf { it.second.total }))),
        sections = listOf(ReportSection.Table(title, cols, rows)),
        fileBase = "DOC",
    )
}

/** تمرير مسطّح: الحقل + الفترة + لوحة الأرقام + الرسم ثم مكوّن السطر نفسه. */
private fun <T> LazyListScope.documentListContent(
    all: List<*>, shown: List<Pair<T, DocFields>>,
    search: MutableState<String>, period: MutableState<SalesPeriod>,
    status: MutableState<String>,
    key: (T) -> Any,
    row: @Composable (T) -> Unit,
) {
    // The header items depend on the unfiltered list, so a search that matches nothing still keeps
    // its box.
    if (all.isNotEmpty()) {
        item {
            PurchaseSearchBox(documentListQuery(search), { setDocumentListQuery(search, it) }, "ابحث بالرقم أو الاسم")
        }
        item { PeriodLine(period.value.title, status.value.takeIf { it != "الكل" }.orEmpty()) }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                FigureTile("العدد", shown.size.toString(), Modifier.weight(1f))
                FigureTile("الإجمالي", money(shown.sumOf { it.second.total }) + " ر.س", Modifier.weight(2f))
            }
        }
        // Blank statuses are merged into "مسودة", each group is summed, and the groups are sorted
        // largest first; for example, 300 and 120 give two entries.
        val byStatus = shown.groupBy { it.second.status.ifBlank { "مسودة" } }
            .map { (k, v) -> k to v.sumOf { it.second.total } }.sortedByDescending { it.second }
        // A single status would draw a one-bar chart, so the card appears only when there are two
        // or more.
        if (byStatus.size > 1) item {
            ChartCard("حسب الحالة", "") { documentListStatusChart(byStatus, shown) }
        }
    }
    when {
        // An empty source shows the plain hint, while a filter that matches nothing shows the
        // no-results text.
        all.isEmpty() -> item { EmptyHint() }
        shown.isEmpty() -> item { EmptyHint("لا توجد نتائج.") }
    }
    // The caller's key function must return a distinct value for each item.
    items(shown.map { it.first }, key = key) { row(it) }
}

/*
 * Builds the rows of a lazy list that edits a new commercial document: sales quotations and
 * orders, or purchase requisitions and orders. The caller owns every MutableState passed in. Each
 * row reads those holders and writes new strings or new immutable lists back into them, so
 * recomposition redraws the list. Catalog matches and chosen lines both edit the same lines state,
 * matched by product code. The Save button hands the kind, the flags, onSave and every state
 * holder to a separate helper.
 */
// Fills the editor dialog's list: title, party picker, department and date fields, product search,
// matching products, chosen lines, sourcing button, notes, expected total, error and actions.
private fun LazyListScope.commercialEditorDialogLambda36(
    requiresParty: Boolean,
    kind: EditorKind,
    matches: List<Product>,
    isSales: Boolean,
    partyMenu: MutableState<Boolean>,
    selectedCustomer: MutableState<Customer?>,
    selectedSupplier: MutableState<Supplier?>,
    snapshot: NativeErpSnapshot?,
    department: MutableState<String>,
    dateValue: MutableState<String>,
    search: MutableState<String>,
    lines: MutableState<List<CommercialLine>>,
    sourcing: MutableState<Boolean>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    onSave: (Any?, Any?, Any?, Any?, Any?) -> Unit,
) {
    item {
        // The when covers all four EditorKind values with no else branch, so adding a kind will
        // not compile until it gets a title here.
        val title = when(kind) {
            EditorKind.QUOTATION -> { "عرض سعر جديد" }
            EditorKind.SALES_ORDER -> { "أمر بيع جديد" }
            EditorKind.REQUISITION -> { "طلب شراء جديد" }
            EditorKind.PURCHASE_ORDER -> { "أمر شراء جديد" }
        }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
    // The party picker shows only when requiresParty is true; isSales picks customers with a
    // person icon, or suppliers with a shipping icon.
    if (requiresParty) {
        item {
            Box {
                OutlinedButton(onClick = { partyMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Icon(if (isSales) Icons.Filled.Person else Icons.Filled.LocalShipping, null)
                    Spacer(Modifier.width(6.dp))
                    // A blank Arabic name falls back to the English name, or to an empty label
                    val automaticNameLabel = if (isSales) commercialEditorDialogLambda1(selectedCustomer)?.arabicName?.ifBlank { commercialEditorDialogLambda1(selectedCustomer)?.englishName ?: "" } ?: "اختر العميل" else commercialEditorDialogLambda4(selectedSupplier)?.arabicName?.ifBlank { commercialEditorDialogLambda4(selectedSupplier)?.englishName ?: "" } ?: "اختر المورد"
                    Text(automaticNameLabel)
                }
                DropdownMenu(expanded = commercialEditorDialogLambda7(partyMenu), onDismissRequest = { commercialEditorDialogLambda8(partyMenu, false) }) {
                    if (isSales) {
                        // A null snapshot or missing customer list becomes an empty list through
                        // orEmpty, so the menu opens with no items instead of failing.
                        snapshot?.customers.orEmpty().forEach { customer ->
                            DropdownMenuItem(
                                text = {
                                    val name = if (customer.arabicName.isNullOrBlank()) customer.code else customer.arabicName
                                        Text("${name} • ${customer.code}")
                                },
                                onClick = {
                                    commercialEditorDialogLambda36_0_0_1_0_3_0_1_0(customer, selectedCustomer, partyMenu)
                                }
                            )
                        }
                        // This return ends the sales branch early, so supplier items are never
                        // added to a sales menu; it acts as the else of the isSales check.
                        return@DropdownMenu
                    }
                    snapshot?.suppliers.orEmpty().forEach { supplier ->
                        DropdownMenuItem(
                            text = {
                                val name = if (supplier.arabicName.isNullOrBlank()) supplier.code else supplier.arabicName
                                    Text("${name} • ${supplier.code}")
                            },
                            onClick = {
                                commercialEditorDialogLambda36_0_0_1_0_3_1_1_0(supplier, selectedSupplier, partyMenu)
                            }
                        )
                    }
                }
            }
        }
    }
    // Only requisitions show a department field; the other kinds never display or edit the
    // department state.
    if (kind == EditorKind.REQUISITION) {
        item {
            OutlinedTextField(commercialEditorDialogLambda10(department), { commercialEditorDialogLambda11(department, it) }, label = { commercialDocumentsLambda839298640() }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
    item {
        // The date label depends on kind: quotations get a validity label, and every other kind
        // gets a required or expected date label, while all kinds share the same dateValue state.
        PurchaseDateField(if (kind == EditorKind.QUOTATION) "صالح حتى" else "التاريخ المطلوب / المتوقع", commercialEditorDialogLambda13(dateValue), { commercialEditorDialogLambda14(dateValue, it) })
    }
    item {
        OutlinedTextField(commercialEditorDialogLambda19(search), { commercialEditorDialogLambda20(search, it) }, label = { commercialDocumentsLambda1782005430() }, placeholder = { commercialDocumentsLambda_1988155755() }, leadingIcon = { commercialDocumentsLambda_1463349644() }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    // The keys use the prefixes "match-" and "line-" so a product that appears both in the matches
    // and in the chosen lines gets two distinct keys, since lazy list keys must differ across the
    // whole list.
    items(matches, key = { "match-${it.code}" }) { product ->
        val selectedLine = commercialEditorDialogLambda22(lines).firstOrNull { it.productCode == product.code }
        CatalogItemRow(
            product = product, isSales = isSales, lineQuantity = selectedLine?.quantity ?: 1, onQuantityChange =
            {
                if (it <= 0) {
                    // A quantity of zero or less removes the product's line, so stepping a row
                    // from 1 down to 0 deletes it. A product with no line shows quantity 1.
                    lines.value = commercialEditorDialogLambda22(lines).filterNot { item ->
                        item.productCode == product.code
                    }
                } else {
                    // A positive quantity goes through upsert with the product and the isSales
                    // flag. onAdd below does the same with quantity 1, then clears the search
                    // text.
                    lines.value = commercialEditorDialogLambda22(lines).upsert(product, it, isSales)
                }
            }, onAdd = {
                lines.value = commercialEditorDialogLambda22(lines).upsert(product, 1, isSales)
                commercialEditorDialogLambda20(search, "")
            })
    }
    // This second list draws only the chosen lines, in their stored order, keyed by product code,
    // so edits and deletions stay attached to the right row.
    items(commercialEditorDialogLambda22(lines), key = { "line-${it.productCode}" }) { line ->
        CommercialLineRow(
            line = line,
            isSales = isSales,
            onQuantityChange = { quantity ->
                lines.value = commercialEditorDialogLambda22(lines).map {
                    // The whole list is rebuilt with map; only the line whose product code matches
                    // is copied with the new quantity, and every other line passes through as the
                    // same object.
                    mappedLine ->
                        if (mappedLine.productCode == line.productCode) {
                            // Purchase lines keep requestedQuantity equal to quantity on every
                            // edit, for example 3 sets both to 3; sales lines change only
                            // quantity.
                            if (isSales) mappedLine.copy(quantity = quantity) else mappedLine.copy(quantity = quantity, requestedQuantity = quantity)
                        } else {
                            mappedLine
                        }
                    }
            },
            onDelete = {
                lines.value = commercialEditorDialogLambda22(lines).filterNot { it.productCode == line.productCode }
            })
    }
    // The sourcing button shows only for purchase kinds that already have at least one line, and
    // clicking it passes true to the sourcing state helper.
    if (!isSales && commercialEditorDialogLambda22(lines).isNotEmpty()) {
        item {
            OutlinedButton({ commercialEditorDialogLambda29(sourcing, true) }, modifier = Modifier.fillMaxWidth()) { commercialDocumentsLambda1857430889() }
        }
    }
    item {
        OutlinedTextField(commercialEditorDialogLambda16(notes), { commercialEditorDialogLambda17(notes, it) }, label = { commercialDocumentsLambda_257458057() }, minLines = 2, modifier = Modifier.fillMaxWidth())
    }
    item {
        // The expected total adds each line's own total, for example 10 and 5.5 give 15.5, and no
        // lines give zero. It is then formatted by money.
        val total = commercialEditorDialogLambda22(lines).sumOf { it.total }
        Text("الإجمالي المتوقع: ${money(total)} ر.س", style = MaterialTheme.typography.titleMedium)
    }
    // The error row is added only while the error state holds a non-null message.
    commercialEditorDialogLambda25(error)?.let { message -> item { ErrorLine(message) } }
    item {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onDismiss) { commercialDocumentsLambda1436314112() }
            // Save passes all state holders, including error, to the helper, together with onSave,
            // so the checks and the save call happen outside this list.
            Button(onClick = {
                commercialEditorDialogLambda36_0_0_13_0_0_0(
                    kind,
                    isSales,
                    requiresParty,
                    onSave,
                    selectedCustomer,
                    selectedSupplier,
                    department,
                    error,
                    dateValue,
                    lines,
                    notes
                )
            }) { commercialDocumentsLambda1218359475() }
        }
    }
}
