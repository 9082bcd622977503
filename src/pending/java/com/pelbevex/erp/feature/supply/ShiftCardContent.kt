/*
 * Renders one point-of-sale shift as the body of a card inside a caller's Column. A header row
 * shows the shift number, cashier, times, branch and a status badge. Two rows of figures follow,
 * and an action row comes last. The only state it touches is the caller-owned closing holder,
 * which the close button sets to this shift. Printing goes straight to printShiftReport with the
 * given context.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand

@Composable
private fun ColumnScope.ShiftCardContent(
    shift: PosShift,
    canManage: Boolean,
    context: Context,
    closing: MutableState<PosShift?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank cashier falls back to a fixed label instead of leaving an empty gap after
            // the bullet.
            Text("${shift.shiftNo} • ${shift.cashier.ifBlank { "كل الكاشيرية" }}", color = purchaseInk, fontWeight = FontWeight.Bold)
            // The first 16 characters of openedAt, with 'T' turned into a space, give date plus
            // hh:mm. drop(11).take(5) keeps only characters 11–15 of closedAt, the hh:mm part. A
            // blank closedAt or branch drops that whole segment.
            Text(shift.openedAt.take(16).replace('T', ' ') + (if (shift.closedAt.isBlank()) "" else " ← ${shift.closedAt.drop(11).take(5)}") + (if (shift.branch.isBlank()) "" else " • ${shift.branch}"), color = purchaseMuted, fontSize = 12.sp)
        }
        Surface(shape = RoundedCornerShape(50), color = if (shift.isOpen) setupGood else purchaseSand) { ShiftStatusBadge(shift) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PurchaseFigure("نقدي", pMoney(shift.cashSales), Modifier.weight(1f))
        PurchaseFigure("شبكة", pMoney(shift.bankSales), Modifier.weight(1f))
        PurchaseFigure("آجل", pMoney(shift.creditSales), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PurchaseFigure("الفواتير", shift.invoices.toString(), Modifier.weight(1f))
        PurchaseFigure("النقد المتوقع", pMoney(shift.expectedCash), Modifier.weight(1f))
        // A closed shift shows its cash difference, with ±0.004 as the zero band. For example,
        // −0.003 gets null (default colour), while −0.01 gets the error colour. An open shift
        // shows gross profit instead: totalSales 1150, vat 150, cogs 600 gives 400.
        if (!shift.isOpen) PurchaseFigure("الفرق", pMoney(shift.difference), Modifier.weight(1f), true, when { shift.difference < -0.004 -> MaterialTheme.colorScheme.error; shift.difference > 0.004 -> setupGood; else -> null }) else PurchaseFigure("الربح الإجمالي", pMoney(shift.totalSales - shift.vat - shift.cogs), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shown only for an open shift when canManage is true. The click stores this shift in
        // closing rather than closing it here.
        if (shift.isOpen && canManage) Button({ closing.value = shift }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface)) { Text("إغلاق الوردية", fontWeight = FontWeight.Bold) }
        // Printing is offered for every shift, open or closed.
        OutlinedButton({ printShiftReport(context, shift) }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("طباعة", fontWeight = FontWeight.Bold) }
    }
}
