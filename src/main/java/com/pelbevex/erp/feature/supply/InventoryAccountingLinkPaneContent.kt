/*
 * Draws one inventory-to-accounting link check as a card: a header always shows the issue count,
 * title, optional amount and an expand arrow, while the open state adds the detail text, sample
 * items and, for managers, a fix button. The button posts nothing itself; it only fills the shared
 * confirm state with a title and the journal entries, so the caller can show a confirmation before
 * anything is saved. Which fix is built depends on the key of check.fix. Below it, the checks
 * themselves and the entries their fixes build.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.AccountRef
import com.pelbevex.erp.data.model.InventoryMovement
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.sales.isCancelled
import kotlin.math.abs

/**
 * محتوى بطاقة فحص ربط المخزون بالمحاسبة: الملخص، وعند الفتح التفاصيل والأمثلة وزر الإصلاح.
 */
@Composable
internal fun InventoryAccountingLinkPaneContent(
    open: Boolean,
    check: LinkCheck,
    canManage: Boolean,
    unlinkedMoves: List<InventoryMovement>,
    now: String,
    adjAcc: AccountRef?,
    invAcc: AccountRef?,
    salesNoCogs: List<SalesInvoice>,
    byCode: Map<String, Product>,
    cogsAcc: AccountRef?,
    confirm: MutableState<Pair<String, List<JournalEntry>>?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).background(MaterialTheme.colorScheme.error.copy(alpha = .1f), RoundedCornerShape(10.dp)), Alignment.Center) {
                // The count is shown in error colours inside a tinted rounded box, so the number
                // of failing items stands out even when the card is collapsed.
                Text(check.count.toString(), color = MaterialTheme.colorScheme.error, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(check.title, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                // Amounts at or below 0.004 are treated as zero and not shown, so checks that only
                // count items carry no money line.
                if (check.value > .004) Text(pMoney(check.value), color = purchaseMuted, fontSize = 12.sp)
            }
            Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = purchaseMuted)
        }
        // Everything below appears only when the card is expanded, and the caller controls that
        // through open.
        if (open) {
            Text(check.detail, color = purchaseMuted, fontSize = 12.5.sp)
            check.examples.forEach { Text("• $it", color = purchaseInk, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Examples may be only a sample, so the remainder is summed up. For example, a count
            // of 12 with 3 examples adds a line for 9 others.
            if (check.count > check.examples.size) Text("… و${check.count - check.examples.size} أخرى", color = purchaseMuted, fontSize = 11.5.sp)
            if (canManage && check.fix != null) {
                // The click handler is remembered against every input it reads, so it is rebuilt
                // whenever any of them changes.
                Button(
                    onClick = remember(check, unlinkedMoves, now, adjAcc, invAcc, salesNoCogs, byCode, cogsAcc) {
                        {
                        when (check.fix) {
                            "moves" -> {
                                // Each click handles only the first unlinked movement with a positive total.
                                val mv = unlinkedMoves.firstOrNull { abs(it.quantity * it.unitCost) > .004 }
                                if (mv != null && adjAcc != null && invAcc != null) {
                                    // An incoming movement (positive quantity, type not «صرف») debits
                                    // the inventory account and credits the adjustment account, and an
                                    // out-movement swaps the two. For example, qty 5 at unit cost 2
                                    // gives a total of 10, with inventory debited when it came in.
                                    val inward = mv.quantity > 0 && !mv.movementType.contains("صرف", true)
                                    val total = abs(mv.quantity * mv.unitCost); val dbAcc = if (inward) invAcc else adjAcc; val crAcc = if (inward) adjAcc else invAcc
                                    // Confirmation is requested only with a positive total.
                                    if (total > .004) confirm.value = check.title to listOf(linkMovementFixEntry(mv, now, dbAcc, crAcc, total))
                                }
                            }
                            "salescogs" -> confirm.value = salesCogsFixEntry(salesNoCogs, byCode, cogsAcc, invAcc, now)
                        }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface),
                ) { Text("إصلاح") }
            }
        }
    }
}

private fun linkLine(account: AccountRef, debit: Double, credit: Double, ref: String) =
    JournalEntryLine(account.code, account.name, Math.rint(debit * 100) / 100, Math.rint(credit * 100) / 100, "", ref)

/** The entry that links one movement to the ledger, named by the movement so that it no longer shows as unlinked. */
internal fun linkMovementFixEntry(mv: InventoryMovement, now: String, debit: AccountRef, credit: AccountRef, total: Double) =
    JournalEntry("JRN-MV-${mv.movementNo}", now, "ربط حركة المخزون ${mv.movementNo} — ${mv.productName}", "Inventory/Link", mv.movementNo, "مرحل",
        listOf(linkLine(debit, total, 0.0, mv.movementNo), linkLine(credit, 0.0, total, mv.movementNo)))

/** One cost-of-sales entry per invoice at the products' cost; null when no invoice has a cost. */
internal fun salesCogsFixEntry(sales: List<SalesInvoice>, byCode: Map<String, Product>, cogsAcc: AccountRef?, invAcc: AccountRef?, now: String): Pair<String, List<JournalEntry>>? {
    if (cogsAcc == null || invAcc == null) return null
    val entries = sales.mapNotNull { inv ->
        val cost = inv.lines.sumOf { (byCode[it.productCode]?.cost ?: 0.0) * it.quantity }
        if (cost <= .004) null
        else JournalEntry("JRN-COGS-${inv.invoiceNo}", now, "تكلفة مبيعات الفاتورة ${inv.invoiceNo}", "Inventory/Link", inv.invoiceNo, "مرحل",
            listOf(linkLine(cogsAcc, cost, 0.0, inv.invoiceNo), linkLine(invAcc, 0.0, cost, inv.invoiceNo)))
    }
    return if (entries.isEmpty()) null else "قيود تكلفة ${entries.size} فاتورة" to entries
}

/** Movements that no journal entry names, by their own number or their document's; transfers get no entry by design. */
internal fun unlinkedMovements(s: NativeErpSnapshot): List<InventoryMovement> {
    val refs = s.journalEntries.map { it.referenceNo }.filter { it.isNotBlank() }.toSet() + s.stockVouchers.filter { it.kind == "Transfer" }.map { it.voucherNo }
    return s.inventoryMovements.filter { it.movementNo !in refs && it.referenceNo !in refs }
}

/** Under perpetual inventory, sales invoices whose entries carry no cost: their debits do not pass the invoice total. */
internal fun salesWithoutCogs(s: NativeErpSnapshot): List<SalesInvoice> {
    if (!s.inventoryAccounting.perpetual) return emptyList()
    val cost = s.products.associate { it.code to it.cost }
    return s.salesInvoices.filter { inv ->
        !inv.isCancelled() && inv.lines.any { (cost[it.productCode] ?: 0.0) > 0 } &&
            s.journalEntries.filter { it.referenceNo == inv.invoiceNo }.sumOf { e -> e.lines.sumOf { it.debit } } < inv.total + .01
    }
}

/** The link checks with at least one finding, each with its safe fix. */
internal fun inventoryLinkChecks(s: NativeErpSnapshot): List<LinkCheck> {
    val moves = unlinkedMovements(s)
    val sales = salesWithoutCogs(s)
    val cost = s.products.associate { it.code to it.cost }
    return listOf(
        LinkCheck("moves", "حركات مخزون بلا قيد", "حركات لا يذكرها أي قيد يومية؛ الإصلاح يقيد أولاها بين المخزون والتسويات.",
            moves.size, moves.sumOf { abs(it.quantity * it.unitCost) }, moves.take(3).map { "${it.movementNo} • ${it.productName}" }, "moves"),
        LinkCheck("salescogs", "فواتير بيع بلا تكلفة", "قيود هذه الفواتير لا تحمل تكلفة المبيعات؛ الإصلاح يقيد التكلفة من المخزون.",
            sales.size, sales.sumOf { inv -> inv.lines.sumOf { (cost[it.productCode] ?: 0.0) * it.quantity } }, sales.take(3).map { it.invoiceNo }, "salescogs"),
    ).filter { it.count > 0 }
}
