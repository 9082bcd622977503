/*
 * Builds two purchasing document lists from a possibly null snapshot: purchase returns and
 * purchase budgets. Each list passes its rows, a remembered key lambda and a remembered field
 * extractor to DocumentList, and renders one DocumentCard per row. Budget cards also measure
 * actual invoice spend against the budget, and show edit, copy and delete actions only when
 * canWrite is set.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.PurchaseReturnDocument
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.templates.TemplatePrintButton
import com.pelbevex.erp.feature.templates.toPrintDoc
import java.util.Locale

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
