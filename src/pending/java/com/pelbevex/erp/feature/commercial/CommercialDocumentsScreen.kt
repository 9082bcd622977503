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

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.sales.ErpListPage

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
