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
        CommercialDocumentsContent(padding, group, canWriteSales, scope, graph, tenant, snapshot, canWritePurchases, canViewSales, canViewPurchases, tab, message, refreshing, requisitionToConvert, budgetEditing, showBudgetPlanner)
    }
    editor.value?.let { requested ->
        CommercialEditorDialog(requested, snapshot.value, user, { editor.value = null }) { party, second, quantity, price, lines ->
            EditorSaveAction(scope, graph, tenant, requested, user, snapshot, message, editor, party, second, quantity, price, lines)
        }
    }
    if (showReturnDialog.value) snapshot.value?.let { loaded ->
        PurchaseReturnDialog(loaded, { showReturnDialog.value = false }) { supplier, lines, note ->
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
internal fun CommercialDocumentsContent(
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
                        canWrite = canWriteSales,
                        onConvert = remember(scope, graph, tenant, snapshotState) {
                            { quotation: SalesQuotation ->
                                handleQuotationClick(scope, graph, tenant, snapshotState, messageState, quotation)
                            }
                        },
                        onDelete = remember(scope, graph, tenant, snapshotState) {
                            { quotation: SalesQuotation ->
                                handleQuotationAction(scope, graph, tenant, snapshotState, messageState, quotation)
                            }
                        },
                    )
                    CommercialTab.SALES_ORDERS -> SalesOrdersList(
                        snapshot = snapshot,
                        canWrite = canWriteSales,
                        onDelete = remember(scope, graph, tenant, snapshotState) {
                            { order: SalesOrder ->
                                handleSalesOrderClick(scope, graph, tenant, snapshotState, messageState, order)
                            }
                        },
                    )
                    // Converting calls no handler. It only records the requisition in
                    // `requisitionToConvertState` for whatever observes that state.
                    CommercialTab.REQUISITIONS -> RequisitionsList(
                        snapshot = snapshot,
                        canWrite = canWritePurchases,
                        onConvert = remember {
                            { requisition: PurchaseRequisition -> requisitionToConvertState.value = requisition }
                        },
                        onDelete = remember(scope, graph, tenant, snapshotState) {
                            { requisition: PurchaseRequisition ->
                                handleRequisitionAction(scope, graph, tenant, snapshotState, messageState, requisition)
                            }
                        },
                    )
                    CommercialTab.PURCHASE_ORDERS -> PurchaseOrdersList(
                        snapshot = snapshot,
                        canWrite = canWritePurchases,
                        onDelete = remember(scope, graph, tenant, snapshotState) {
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
                        canWrite = canWritePurchases,
                        onOpen = remember {
                            { budget: PurchaseBudget ->
                                budgetEditingState.value = budget
                                // The budget is stored before the open flag is set. Both writes
                                // happen in the same click, so an observer of `budgetOpenState`
                                // sees the new budget when the flag turns true.
                                budgetOpenState.value = true
                            }
                        },
                        onCopy = remember(snapshotState, this@Column, scope, graph, tenant) {
                            { budget: PurchaseBudget ->
                                handleBudgetClick(this@Column, scope, snapshotState, graph, tenant, messageState, budget)
                            }
                        },
                        onDelete = remember(scope, graph, tenant, snapshotState) {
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
 * can replace the lines, supplier and notes through setter lambdas. the editor list receives every
 * value paired with its setter, so it changes the state owned here. round2 rounds amounts to
 * cents.
 */
@Composable
private fun CommercialEditorDialog(
    kind: EditorKind,
    snapshot: NativeErpSnapshot?,
    user: AuthUser?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, List<CommercialLine>) -> Unit
) {
    // isSales decides whether add prices lines at retail price or at cost.
    val isSales = kind == EditorKind.QUOTATION || kind == EditorKind.SALES_ORDER
    // Only requisitions are exempt from needing a customer or supplier.
    val requiresParty = kind != EditorKind.REQUISITION
    val customerState = remember { mutableStateOf<Customer?>(null) }
    val supplierState = remember { mutableStateOf<Supplier?>(null) }
    val partyMenuState = remember { mutableStateOf(false) }
    val departmentState = remember { mutableStateOf("المشتريات") }
    // The default date is seven days ahead for quotations and five for every other kind, kept as
    // an ISO text date.
    val dateState = remember { mutableStateOf(LocalDate.now().plusDays(if (kind == EditorKind.QUOTATION) 7 else 5).toString()) }
    val notesState = remember { mutableStateOf("") }
    val searchState = remember { mutableStateOf("") }
    val linesState = remember { mutableStateOf<List<CommercialLine>>(emptyList()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val showSourcingState = remember { mutableStateOf(false) }
    var supplier by supplierState
    var notes by notesState
    var search by searchState
    var lines by linesState
    var showSourcing by showSourcingState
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

    // The window's selection callback writes back through the same editor states.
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
        LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            commercialEditorDialogLambda36(
                requiresParty, kind, matched, isSales, partyMenuState, customerState, supplierState, snapshot,
                departmentState, dateState, searchState, linesState, showSourcingState, notesState, errorState, onDismiss, onSave,
            )
        }
    }
}

// Rounds to two decimal places, halves rounding up.
private fun round2(value: Double) = Math.round(value * 100.0) / 100.0

/*
 * Builds a modal sheet for recording a return of goods against a purchase invoice: the sheet's
 * state lives here and PurchaseReturnSheetContent draws it; submitReturn checks the quantities and
 * passes the invoice number, quantities and reason to onSave.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PurchaseReturnDialog(
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onSave: (String, Map<String, Double>, String) -> Unit
) {
    // Stays null until an invoice is picked; while null, the quantity rows are hidden.
    val selected = remember { mutableStateOf<PurchaseInvoice?>(null) }
    val invoiceMenu = remember { mutableStateOf(false) }
    val reason = remember { mutableStateOf("مرتجع مشتريات") }
    // Raw text per product code; submitReturn parses and checks it on save.
    val quantities = remember { mutableStateMapOf<String, String>() }
    val error = remember { mutableStateOf<String?>(null) }
    ErpSheet(onDismiss, false) {
        PurchaseReturnSheetContent(snapshot, onDismiss, onSave, invoiceMenu, selected, quantities, reason, error)
    }
}

/*
 * Renders the purchase return sheet as one lazy column whose state lives in holders the caller
 * owns and passes in, so what the user enters is still there when save is pressed. Choosing an
 * invoice in the picker goes through selectInvoice and sets the selection. Once an
 * invoice is selected, one quantity field appears for each of its lines, stored by product code in
 * the shared map. The save button passes that map, the selection, the reason and the error holder
 * to submitReturn, along with onSave.
 */
// Content of the purchase return sheet: the invoice picker, the returned quantities per line,
// the reason field, any error line, and the cancel and save buttons.
@Composable
private fun ColumnScope.PurchaseReturnSheetContent(
    snapshot: NativeErpSnapshot?,
    onDismiss: () -> Unit,
    onSave: (String, Map<String, Double>, String) -> Unit,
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
                // item passes the quantities map and both state holders to selectInvoice,
                // so that call can update all of them together.
                DropdownMenu(expanded = invoiceMenu.value, onDismissRequest = { invoiceMenu.value = false }) {
                    // The menu lists at most the first 100 invoices.
                    (snapshot?.purchaseInvoices ?: emptyList()).take(100).forEach { inv ->
                        DropdownMenuItem(
                            text = { Text("${inv.invoiceNo} \u2022 ${inv.supplierName} \u2022 ${money(inv.total)}") },
                            onClick = { selectInvoice(inv, quantities, selected, invoiceMenu) },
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
                // submitReturn, which also gets the error holder, so any message it sets
                // appears in the row above.
                Button(onClick = { submitReturn(quantities, onSave, selected, error, reason) }) {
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
    error: MutableState<String?>,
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
    val queryState = remember(title) { mutableStateOf("") }
    val periodState = remember(title) { mutableStateOf(SalesPeriod.All) }
    val statusState = remember(title) { mutableStateOf("الكل") }
    var query by queryState
    var period by periodState
    var status by statusState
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
        documentListReport(shown, title, periodState, statusState)
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        documentListContent(all, shown, queryState, periodState, statusState, key, row)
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
    shown: List<Pair<*, DocFields>>, title: String,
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
        title = title, period = period.value.title, filters = scope,
        kpis = listOf(ReportKpi("العدد", shown.size.toString()),
            ReportKpi("الإجمالي", money(shown.sumOf { it.second.total }))),
        sections = listOf(ReportSection.Table(title, cols, rows)),
        code = "DOC",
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
            ChartCard("حسب الحالة", "") { documentListShareBars(byStatus, shown) }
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
    onSave: (String, String, String, String, List<CommercialLine>) -> Unit,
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
                            mappedLine.copy(quantity = quantity)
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

/*
 * Helpers the screen, its list content and the editor call: refresh and tab selection, the
 * per-document actions (each runs one repository write from the feature's action files and shows
 * its result), the supplier choice and budget planner dialogs, and the editor's list rows.
 */
private fun refreshSnapshot(
    tenant: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    graph: AppGraph,
    snapshot: MutableState<NativeErpSnapshot?>,
) {
    if (tenant.isBlank() || refreshing.value) return
    refreshing.value = true
    scope.launch {
        runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }.onSuccess { snapshot.value = it }
        refreshing.value = false
    }
}

// A tab is viewable when its side (sales or purchases) is.
private fun allowed(canViewSales: Boolean, canViewPurchases: Boolean, tab: CommercialTab): Boolean =
    if (tab.purchases) canViewPurchases else canViewSales

private fun selectTab(tab: CommercialTab, tabState: MutableState<CommercialTab>) {
    tabState.value = tab
}

/** Opens the editor or dialog that creates a document of the current tab. */
internal fun openCreate(
    tab: MutableState<CommercialTab>,
    editor: MutableState<EditorKind?>,
    returnDialog: MutableState<Boolean>,
    budgetEditing: MutableState<PurchaseBudget?>,
    budgetOpen: MutableState<Boolean>,
) {
    when (tab.value) {
        CommercialTab.QUOTATIONS -> editor.value = EditorKind.QUOTATION
        CommercialTab.SALES_ORDERS -> editor.value = EditorKind.SALES_ORDER
        CommercialTab.REQUISITIONS -> editor.value = EditorKind.REQUISITION
        CommercialTab.PURCHASE_ORDERS -> editor.value = EditorKind.PURCHASE_ORDER
        CommercialTab.PURCHASE_RETURNS -> returnDialog.value = true
        CommercialTab.PURCHASE_BUDGETS -> { budgetEditing.value = null; budgetOpen.value = true }
    }
}

// Page bar action: "new" for the current tab, shown when its side may be viewed and written.
@Composable
private fun RowScope.CommercialTabContent(
    tab: MutableState<CommercialTab>,
    canViewSales: Boolean,
    canViewPurchases: Boolean,
    canWriteSales: Boolean,
    canWritePurchases: Boolean,
    editor: MutableState<EditorKind?>,
    returnDialog: MutableState<Boolean>,
    budgetEditing: MutableState<PurchaseBudget?>,
    budgetOpen: MutableState<Boolean>,
) {
    val canWrite = if (tab.value.purchases) canWritePurchases else canWriteSales
    if (allowed(canViewSales, canViewPurchases, tab.value) && canWrite) {
        IconButton(onClick = openCreateAction(tab, editor, returnDialog, budgetEditing, budgetOpen)) {
            Icon(Icons.Outlined.Add, contentDescription = "إضافة")
        }
    }
}

private fun handleQuotationClick(scope: CoroutineScope, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, message: MutableState<String?>, quotation: SalesQuotation) {
    scope.launch { convertSalesQuotation(graph, tenant, quotation, snapshot, message) }
}

private fun handleQuotationAction(scope: CoroutineScope, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, message: MutableState<String?>, quotation: SalesQuotation) {
    scope.launch { deleteSalesQuotation(graph, tenant, quotation, snapshot, message) }
}

private fun handleSalesOrderClick(scope: CoroutineScope, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, message: MutableState<String?>, order: SalesOrder) {
    scope.launch { deleteSalesOrder(graph, tenant, order, snapshot, message) }
}

private fun handleRequisitionAction(scope: CoroutineScope, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, message: MutableState<String?>, requisition: PurchaseRequisition) {
    scope.launch { deletePurchaseRequisition(graph, tenant, requisition, snapshot, message) }
}

private fun handlePurchaseOrderClick(scope: CoroutineScope, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, message: MutableState<String?>, document: PurchaseOrderDocument) {
    scope.launch { deletePurchaseOrder(graph, tenant, document, snapshot, message) }
}

// Copies the budget into the period after it (nextBudgetPlan) as a new draft budget.
private fun handleBudgetClick(column: ColumnScope, scope: CoroutineScope, snapshot: MutableState<NativeErpSnapshot?>, graph: AppGraph, tenant: String, message: MutableState<String?>, budget: PurchaseBudget) {
    val plan = nextBudgetPlan(budget, snapshot.value) ?: run { message.value = "تعذر قراءة خطة الموازنة."; return }
    scope.launch { copyPurchaseBudget(graph, tenant, plan, budget, snapshot, message) }
}

private fun handleBudgetAction(scope: CoroutineScope, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, message: MutableState<String?>, budget: PurchaseBudget) {
    scope.launch { deletePurchaseBudget(graph, tenant, budget, snapshot, message) }
}

private fun EditorSaveAction(
    scope: CoroutineScope, graph: AppGraph, tenant: String, kind: EditorKind, user: AuthUser?,
    snapshot: MutableState<NativeErpSnapshot?>, message: MutableState<String?>, editor: MutableState<EditorKind?>,
    partyCode: String, partyName: String, date: String, notes: String, lines: List<CommercialLine>,
) {
    scope.launch { saveCommercialDocument(graph, tenant, kind, partyCode, partyName, date, notes, lines, user, snapshot, message, editor) }
}

private fun ReturnSubmitAction(
    scope: CoroutineScope, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>,
    message: MutableState<String?>, returnDialog: MutableState<Boolean>, invoiceNo: String, quantities: Map<String, Double>, reason: String,
) {
    scope.launch { createPurchaseReturn(graph, tenant, invoiceNo, quantities, reason, snapshot, message, returnDialog) }
}

// Saves the planned budget: a new number for a new budget, the same number when editing one.
private fun BudgetPlanSaveAction(
    scope: CoroutineScope, graph: AppGraph, tenant: String, editing: PurchaseBudget?, snapshot: MutableState<NativeErpSnapshot?>,
    message: MutableState<String?>, plannerOpen: MutableState<Boolean>, plan: BudgetPlan, result: BudgetResult, name: String, notes: String,
) {
    scope.launch {
        runCatching {
            val current = snapshot.value ?: graph.nativeSyncRepository.snapshot(tenant, false)
            val code = editing?.budgetNo ?: graph.nativeSyncRepository.nextPurchaseBudgetCode(current.purchaseBudgets)
            val budget = PurchaseBudget(
                code, name.ifBlank { "${plan.from} — ${plan.to}" }, result.total,
                editing?.holdingCostBudget ?: 0.0, editing?.reorderReserve ?: 0.0, editing?.status ?: "مسودة", notes, plan.toJson(),
            )
            code to graph.nativeSyncRepository.savePurchaseBudget(tenant, budget)
        }.fold(
            onSuccess = { (code, saved) -> snapshot.value = saved; message.value = "حُفظت الموازنة $code."; plannerOpen.value = false },
            onFailure = { message.value = it.message ?: "تعذر حفظ الموازنة." },
        )
    }
}

private fun BudgetInstallmentSaveAction(
    scope: CoroutineScope, graph: AppGraph, tenant: String, user: AuthUser?, editing: PurchaseBudget?, snapshot: MutableState<NativeErpSnapshot?>,
    message: MutableState<String?>, plannerOpen: MutableState<Boolean>, plan: BudgetPlan, installment: BudgetInstallment,
) {
    scope.launch { createRequisitionFromBudget(graph, tenant, installment, user, editing, plan, snapshot, message, plannerOpen) }
}

private fun SupplierSelectedAction(
    scope: CoroutineScope, graph: AppGraph, tenant: String, requisition: PurchaseRequisition, snapshot: MutableState<NativeErpSnapshot?>,
    message: MutableState<String?>, requisitionToConvert: MutableState<PurchaseRequisition?>, supplier: Supplier,
) {
    scope.launch { convertRequisitionToOrder(graph, tenant, requisition, supplier, snapshot, message, requisitionToConvert) }
}

@Composable
private fun SupplierChoiceDialog(suppliers: List<Supplier>, title: String, onDismiss: () -> Unit, onPick: (Supplier) -> Unit) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text(title) },
        text = {
            LazyColumn {
                if (suppliers.isEmpty()) item { EmptyHint("لا يوجد موردون.") }
                items(suppliers, key = { it.code }) { supplier ->
                    TextButton(onClick = { onPick(supplier) }, modifier = Modifier.fillMaxWidth()) {
                        Text("${supplier.arabicName.ifBlank { supplier.englishName }.ifBlank { supplier.code }} • ${supplier.code}")
                    }
                }
            }
        },
    )
}

/*
 * Budget planner: period, lines (sales, end stock and price per product; begin stock is the
 * product's current quantity), installment schedule preset, and the computed result. Save hands
 * the plan back; each installment can be turned into a purchase requisition.
 */
@Composable
private fun PurchaseBudgetPlanner(
    snapshot: NativeErpSnapshot?,
    editing: PurchaseBudget?,
    onDismiss: () -> Unit,
    onSave: (BudgetPlan, BudgetResult, String, String) -> Unit,
    onInstallment: (BudgetPlan, BudgetInstallment) -> Unit,
) {
    val start = remember(editing) {
        editing?.let { BudgetPlan.parse(it.plan) } ?: LocalDate.now().let { BudgetPlan(it.toString(), it.plusMonths(3).minusDays(1).toString()) }
    }
    var plan by remember(editing) { mutableStateOf(start.copy(schedule = start.schedule.ifEmpty { PurchaseBudgetMath.preset("quarters", start.from, start.to) })) }
    var name by remember(editing) { mutableStateOf(editing?.period.orEmpty()) }
    var notes by remember(editing) { mutableStateOf(editing?.notes.orEmpty()) }
    var search by remember { mutableStateOf("") }
    val products = snapshot?.products.orEmpty()
    val matched = remember(products, search) {
        search.trim().takeIf { it.isNotEmpty() }?.let { q ->
            products.filter { it.code.contains(q, true) || it.arabicName.contains(q, true) || it.englishName.contains(q, true) }.take(6)
        }.orEmpty()
    }
    val result = remember(plan) { PurchaseBudgetMath.compute(plan) }
    fun setLine(code: String, change: (BudgetLine) -> BudgetLine) {
        plan = plan.copy(lines = plan.lines.map { if (it.code == code) change(it) else it })
    }
    ErpSheet(onDismiss, true) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(if (editing == null) "موازنة مشتريات جديدة" else "موازنة ${editing.budgetNo}", style = MaterialTheme.typography.titleLarge) }
            item { OutlinedTextField(name, { name = it }, label = { Text("اسم الفترة") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PurchaseDateField("من", plan.from, { plan = plan.copy(from = it) }, Modifier.weight(1f))
                    PurchaseDateField("إلى", plan.to, { plan = plan.copy(to = it) }, Modifier.weight(1f))
                }
            }
            item { OutlinedTextField(search, { search = it }, label = { Text("أضف صنفًا") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
            items(matched, key = { "match-${it.code}" }) { product ->
                TextButton(onClick = {
                    if (plan.lines.none { it.code == product.code }) {
                        val price = PurchaseBudgetMath.lastPrice(snapshot?.purchaseInvoices.orEmpty(), product)
                        plan = plan.copy(lines = plan.lines + BudgetLine(product.code, product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }, product.unit, 0.0, 0.0, product.quantity.coerceAtLeast(0.0), price))
                    }
                    search = ""
                }) { Text("${product.arabicName.ifBlank { product.code }} • ${product.code}") }
            }
            items(plan.lines, key = { "line-${it.code}" }) { line ->
                PurchaseCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(line.name, Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
                        IconButton(onClick = { plan = plan.copy(lines = plan.lines - line) }) { Icon(Icons.Default.Delete, "حذف") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        com.pelbevex.erp.feature.purchases.PurchaseNumberField("المبيعات المتوقعة", line.sales, { v -> setLine(line.code) { it.copy(sales = v) } }, Modifier.weight(1f))
                        com.pelbevex.erp.feature.purchases.PurchaseNumberField("مخزون آخر المدة", line.endStock, { v -> setLine(line.code) { it.copy(endStock = v) } }, Modifier.weight(1f))
                        com.pelbevex.erp.feature.purchases.PurchaseNumberField("السعر", line.price, { v -> setLine(line.code) { it.copy(price = v) } }, Modifier.weight(1f))
                    }
                    Text("أول المدة ${line.beginStock} • الشراء ${line.quantity}", color = purchaseMuted, fontSize = 12.sp)
                }
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("once" to "دفعة واحدة", "quarters" to "ربع سنوية", "even" to "شهرية", "three" to "50/30/20").forEach { (kind, label) ->
                        OutlinedButton(onClick = { plan = plan.copy(schedule = PurchaseBudgetMath.preset(kind, plan.from, plan.to)) }) { Text(label) }
                    }
                }
            }
            items(plan.schedule.size) { i ->
                val installment = plan.schedule[i]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${installment.date} • ${"%.2f".format(Locale.US, installment.percent)}%", Modifier.weight(1f), color = purchaseInk)
                    result.installments.getOrNull(i)?.let { Text(money(it.total), color = purchaseMuted) }
                    if (plan.lines.isNotEmpty()) TextButton(onClick = { onInstallment(plan, installment) }) { Text("طلب شراء") }
                }
            }
            item { Text("الكمية ${result.quantity} • البضاعة ${money(result.value)} • المصاريف ${money(result.expenses)} • الإجمالي ${money(result.total)}", style = MaterialTheme.typography.titleMedium) }
            item { OutlinedTextField(notes, { notes = it }, label = { Text("ملاحظات") }, minLines = 2, modifier = Modifier.fillMaxWidth()) }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("إلغاء") }
                    Button(onClick = { onSave(plan, result, name, notes) }, enabled = plan.lines.isNotEmpty()) { Text("حفظ") }
                }
            }
        }
    }
}

// Requisition card actions: compare suppliers for its lines, convert to a purchase order, delete.
@Composable
private fun RowScope.requisitionActions(
    r: PurchaseRequisition,
    canWrite: Boolean,
    onConvert: (PurchaseRequisition) -> Unit,
    onDelete: (PurchaseRequisition) -> Unit,
    onSourcing: (PurchaseRequisition) -> Unit,
) {
    if (r.lines.isNotEmpty()) IconButton(onClick = { onSourcing(r) }) { Icon(Icons.Default.Schedule, null) }
    if (canWrite && !r.status.contains("تحويل")) TextButton(onClick = { onConvert(r) }) { Text("تحويل لأمر شراء") }
    if (canWrite) IconButton(onClick = { onDelete(r) }) { Icon(Icons.Default.Delete, null) }
}

@Composable
private fun EmptyHint(text: String = "لا توجد مستندات بعد.") {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = purchaseMuted, fontSize = 13.sp)
}

private fun documentListQuery(search: MutableState<String>): String = search.value

private fun setDocumentListQuery(search: MutableState<String>, value: String) {
    search.value = value
}

// The picked supplier's cells fill the editor: its price per covered line, the supplier, a note.
private fun sourcingResultSelected(
    snapshot: NativeErpSnapshot?,
    kind: EditorKind,
    lines: List<CommercialLine>,
    setLines: (List<CommercialLine>) -> Unit,
    setSupplier: (Supplier?) -> Unit,
    setNotes: (String) -> Unit,
    result: com.pelbevex.erp.domain.sourcing.SourcingResult,
    score: com.pelbevex.erp.domain.sourcing.SupplierScore,
) {
    val key = score.supplier.key
    val prices = result.rows.mapNotNull { row -> row.cells[key]?.let { row.need.code to it.unitPrice } }.toMap()
    setLines(lines.map { line -> prices[line.productCode]?.let { line.copy(unitPrice = it) } ?: line })
    if (kind != EditorKind.REQUISITION) setSupplier(snapshot?.suppliers.orEmpty().firstOrNull { it.code == key })
    setNotes("مقارنة الموردين: ${score.supplier.name} • ${money(score.total)}")
}

// Editor state accessors used by the editor list.
private fun commercialEditorDialogLambda1(s: MutableState<Customer?>): Customer? = s.value
private fun commercialEditorDialogLambda4(s: MutableState<Supplier?>): Supplier? = s.value
private fun commercialEditorDialogLambda7(s: MutableState<Boolean>): Boolean = s.value
private fun commercialEditorDialogLambda8(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun commercialEditorDialogLambda10(s: MutableState<String>): String = s.value
private fun commercialEditorDialogLambda11(s: MutableState<String>, v: String) { s.value = v }
private fun commercialEditorDialogLambda13(s: MutableState<String>): String = s.value
private fun commercialEditorDialogLambda14(s: MutableState<String>, v: String) { s.value = v }
private fun commercialEditorDialogLambda16(s: MutableState<String>): String = s.value
private fun commercialEditorDialogLambda17(s: MutableState<String>, v: String) { s.value = v }
private fun commercialEditorDialogLambda19(s: MutableState<String>): String = s.value
private fun commercialEditorDialogLambda20(s: MutableState<String>, v: String) { s.value = v }
private fun commercialEditorDialogLambda22(s: MutableState<List<CommercialLine>>): List<CommercialLine> = s.value
private fun commercialEditorDialogLambda25(s: MutableState<String?>): String? = s.value
private fun commercialEditorDialogLambda29(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun commercialEditorDialogLambda36_0_0_1_0_3_0_1_0(customer: Customer, selected: MutableState<Customer?>, menu: MutableState<Boolean>) {
    selected.value = customer
    menu.value = false
}

private fun commercialEditorDialogLambda36_0_0_1_0_3_1_1_0(supplier: Supplier, selected: MutableState<Supplier?>, menu: MutableState<Boolean>) {
    selected.value = supplier
    menu.value = false
}

// Save: a party is required except for requisitions, and at least one line with a quantity.
private fun commercialEditorDialogLambda36_0_0_13_0_0_0(
    kind: EditorKind, isSales: Boolean, requiresParty: Boolean,
    onSave: (String, String, String, String, List<CommercialLine>) -> Unit,
    customer: MutableState<Customer?>, supplier: MutableState<Supplier?>, department: MutableState<String>,
    error: MutableState<String?>, date: MutableState<String>, lines: MutableState<List<CommercialLine>>, notes: MutableState<String>,
) {
    val c = customer.value
    val s = supplier.value
    val (code, name) = when {
        kind == EditorKind.REQUISITION -> "" to department.value.trim()
        isSales -> (c?.code.orEmpty()) to (c?.arabicName?.ifBlank { c.englishName }.orEmpty())
        else -> (s?.code.orEmpty()) to (s?.arabicName?.ifBlank { s.englishName }.orEmpty())
    }
    val chosen = lines.value.filter { it.quantity > 0 }
    error.value = when {
        requiresParty && code.isBlank() -> if (isSales) "اختر العميل." else "اختر المورد."
        chosen.isEmpty() -> "أضف صنفًا واحدًا على الأقل."
        else -> null
    }
    if (error.value == null) onSave(code, name, date.value, notes.value.trim(), chosen)
}

@Composable private fun commercialDocumentsLambda839298640() = Text("القسم")
@Composable private fun commercialDocumentsLambda1782005430() = Text("بحث عن صنف")
@Composable private fun commercialDocumentsLambda_1988155755() = Text("الرمز أو الباركود أو الاسم")
@Composable private fun commercialDocumentsLambda_1463349644() = Icon(Icons.Default.Schedule, null)
@Composable private fun commercialDocumentsLambda1857430889() = Text("مقارنة الموردين")
@Composable private fun commercialDocumentsLambda_257458057() = Text("ملاحظات")
@Composable private fun commercialDocumentsLambda1436314112() = Text("إلغاء")
@Composable private fun commercialDocumentsLambda1218359475() = Text("حفظ")

/** Adds [quantity] of [product] as a line (retail price for sales, cost for purchases), or sets the quantity of its line. */
private fun List<CommercialLine>.upsert(product: Product, quantity: Number, isSales: Boolean): List<CommercialLine> {
    val qty = quantity.toDouble()
    return if (any { it.productCode == product.code }) map { if (it.productCode == product.code) it.copy(quantity = qty) else it }
    else this + CommercialLine(product.code, product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }, product.unit, qty, if (isSales) product.retailPrice else product.cost)
}

// A search match: name, code and price, with a stepper once it is on the document.
@Composable
private fun CatalogItemRow(product: Product, isSales: Boolean, lineQuantity: Number, onQuantityChange: (Double) -> Unit, onAdd: () -> Unit) {
    PurchaseCard(onClick = onAdd) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }, color = purchaseInk, fontWeight = FontWeight.Bold)
                Text("${product.code} • ${money(if (isSales) product.retailPrice else product.cost)}", color = purchaseMuted, fontSize = 12.sp)
            }
            TextButton(onClick = { onQuantityChange(lineQuantity.toDouble() - 1) }) { Text("−") }
            Text(lineQuantity.toString(), color = purchaseInk)
            TextButton(onClick = { onQuantityChange(lineQuantity.toDouble() + 1) }) { Text("+") }
        }
    }
}

@Composable
private fun CommercialLineRow(line: CommercialLine, isSales: Boolean, onQuantityChange: (Double) -> Unit, onDelete: () -> Unit) {
    PurchaseCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(line.productName, Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "حذف") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            com.pelbevex.erp.feature.purchases.PurchaseNumberField("الكمية", line.quantity, onQuantityChange, Modifier.weight(1f))
            Text("  ${money(line.unitPrice)} • ${money(line.total)}", color = purchaseMuted, fontSize = 12.sp)
        }
        if (!isSales) Text(line.unit, color = purchaseMuted, fontSize = 11.sp)
    }
}
