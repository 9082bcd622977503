/*
 * Draws a commercial documents screen from state holders the caller owns. It filters the tab group
 * by view permission and shows a fixed or scrollable tab row. Below that it shows an access
 * message, a loading skeleton or the list for the selected tab. Most list callbacks pass the
 * tapped document, with the scope, graph, tenant, shared snapshot and message states, to handler
 * functions that can update the snapshot and the notice. The requisition conversion and budget-add
 * callbacks only write caller-held state.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.PelbevexPageSkeleton
import com.pelbevex.erp.feature.common.PelbevexSkeletonPreset
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.ui.theme.PelbevexScrollableTabRow
import com.pelbevex.erp.ui.theme.PelbevexTabRow
import kotlinx.coroutines.CoroutineScope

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
