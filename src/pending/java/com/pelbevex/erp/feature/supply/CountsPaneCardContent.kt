/*
 * Renders the body of an inventory count card inside a caller's column: a header with the count
 * number and pills, a meta line, a progress bar, four summary figures and, for open counts, action
 * buttons. The card never changes the document itself; it only writes to the two MutableState
 * holders it is handed, openNo and deleting. Those holders belong to the caller, which reacts to
 * the new values by opening the count or asking to delete it.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.LinearProgressIndicator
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

import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

@Composable
internal fun ColumnScope.CountContent(document: InventoryCountDocument,
                                      canManage: Boolean, openNo: MutableState<String?>,
                                      deleting: MutableState<InventoryCountDocument?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(document.countNo, Modifier.weight(1f),
            color = purchaseInk, fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
        // The extra pill shows only for blind counts, and its trailing spacer keeps it apart from
        // the status pill.
        if (document.blind) {
            UnitPill("أعمى")
            Spacer(Modifier.width(6.dp))
        }
        UnitPill(document.status, document.isPosted, document.isCancelled)
    }
    // Blank fields are filtered out before joining, so a missing scope or responsible leaves no
    // empty gap between separators. take(10) keeps at most the first ten characters of countDate.
    Text(listOf(document.warehouseName, document.scope,
        document.countDate.take(10), document.responsible)
        .filter { it.isNotBlank() }.joinToString(" • "),
        color = purchaseMuted, fontSize = 12.sp, maxLines = 2,
        overflow = TextOverflow.Ellipsis)
    // This guard keeps the divisor in the progress lambda above zero.
    if (document.lines.isNotEmpty()) {
        // Share of lines already counted
        val progress = remember(document) {
            { document.countedLines.toFloat() / document.lines.size }
        }
        LinearProgressIndicator(progress,
            Modifier.fillMaxWidth().height(6.dp),
            color = if (document.isPosted) countGain else purchaseInk,
            trackColor = purchaseHairline)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        PurchaseFigure("معدود",
            "${document.countedLines}/${document.lines.size}",
            Modifier.weight(1f))
        PurchaseFigure("فروقات", document.varianceLines.toString(),
            Modifier.weight(.8f))
        // The accent colour applies only for a strictly positive value, so a zero gain or loss
        // shows in the default colour.
        PurchaseFigure("زيادة", pMoney(document.gainValue),
            Modifier.weight(1f),
            accent = if (document.gainValue > 0) countGain else null)
        PurchaseFigure("عجز", pMoney(document.lossValue),
            Modifier.weight(1f),
            accent = if (document.lossValue > 0)
                MaterialTheme.colorScheme.error else null)
    }
    // Both actions require manage permission and an open document, so posted or cancelled counts
    // stay read-only here.
    if (canManage && document.isOpen) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // This callback stores the count number in openNo; the caller observes openNo to
            // continue this count.
            val onContinue = remember(openNo, document) {
                { openNo.value = document.countNo }
            }
            PurchaseAction("متابعة العد", Icons.Default.QrCodeScanner,
                Modifier.weight(1f), onContinue)
            // This callback stores the whole document in deleting, leaving any confirmation and
            // the actual removal to the caller.
            val onDelete = remember(document) {
                { deleting.value = document }
            }
            PurchaseAction("حذف", Icons.Default.DeleteOutline,
                Modifier.weight(.6f), onDelete)
        }
    }
}
