// Left out of the supply Link tab (p9d-ops): the card of one inventory-to-accounting link check, written against a model generation absent from the tree (AccountRef.id, InventoryMovement.posted/qty, LinkCheck.fix.key/label, money .value(), cLine/linkMovementFixEntry/salesCogsFixEntry) and nothing builds its LinkCheck list; kept verbatim, commented out. Not compiled.
/*
/*
 * Draws one inventory-to-accounting link check as a card: a header always shows the issue count,
 * title, optional amount and an expand arrow, while the open state adds the detail text, sample
 * items and, for managers, a fix button. The button posts nothing itself; it only fills the shared
 * confirm state with a journal entry and its lines, so the caller can show a confirmation before
 * anything is saved. Which fix is built depends on the key of check.fix.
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
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * محتوى بطاقة فحص ربط المخزون بالمحاسبة: الملخص، وعند الفتح التفاصيل والأمثلة وزر الإصلاح.
 */
@Composable
fun InventoryAccountingLinkPaneContent(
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
                        val f = check.fix
                        when (f?.key) {
                            "moves" -> {
                                // Each click handles only the first posted unlinked movement;
                                // unposted ones are skipped.
                                val mv = unlinkedMoves.firstOrNull { it.posted }
                                if (mv != null) {
                                    // A missing account becomes id 0, which fails the check below,
                                    // so the click then does nothing.
                                    val su = adjAcc?.id ?: 0; val ci = invAcc?.id ?: 0
                                    // A positive quantity debits the inventory account and credits
                                    // the adjustment account, and otherwise the two are swapped.
                                    // For example, qty 5 at unit cost 2 gives a total of 10, with
                                    // inventory debited.
                                    val total = (mv.qty * mv.unitCost).value(); val dbAcc = if (mv.qty > 0) ci else su; val crAcc = if (mv.qty > 0) su else ci
                                    // Confirmation is requested only with a positive total and
                                    // both accounts present. The single line passes the product
                                    // code, quantity and unit cost only when the inventory account
                                    // is on the credit side.
                                    if (total > 0 && dbAcc > 0 && crAcc > 0) confirm.value = linkMovementFixEntry(mv, now) to listOf(cLine(0, dbAcc, total,
                                        a = if (crAcc == ci) mv.productCode else null, f = if (crAcc == ci) mv.qty else null, h = if (crAcc == ci) mv.unitCost else null))
                                }
                            }
                            "salescogs" -> confirm.value = salesCogsFixEntry(salesNoCogs, byCode, cogsAcc, invAcc, now)
                        }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface),
                ) { Text(check.fix?.label ?: "إصلاح") }
            }
        }
    }
}
*/
