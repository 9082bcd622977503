/*
 * Rolls a stored purchase budget plan forward into the next period, and lists sales quotations
 * with convert and delete actions. The budget helper parses the plan text, moves its period and
 * schedule, and refreshes end stock from the snapshot. The quotations list gives DocumentList the
 * snapshot's quotations, a quotation-number key and summary fields, then draws each one as a
 * DocumentCard.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.temporal.ChronoUnit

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
