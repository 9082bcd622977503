/*
 * Draws one policy row inside the caller's column: a header row with the title, an optional hidden
 * marker and an optional edit icon, then the policy body text under it. A hidden policy's title
 * switches to the muted color.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/** رأس البند + النص */
@Composable
private fun ColumnScope.AccountingNotesRowContent(policy: Policy, notes: FinancialNotes) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title takes weight 1f, so it fills the spare width and pushes the marker and icon to
        // the row's end.
        Text(
            policy.title,
            modifier = Modifier.weight(1f),
            color = if (policy.hidden) purchaseMuted else purchaseInk,
            fontWeight = FontWeight.Bold,
            fontSize = 14.5.sp,
        )
        if (policy.hidden) {
            Text("مخفية", color = purchaseMuted, fontSize = 11.5.sp)
        }
        // The icon only shows that the notes can be edited; no click handling is attached here.
        if (notes.canEdit) {
            Icon(Icons.Default.Edit, "تحرير", Modifier.size(18.dp), tint = purchaseMuted)
        }
    }
    Text(policy.text, color = purchaseMuted, fontSize = 13.sp, lineHeight = 20.sp)
}
