/*
 * Lays out one supplier's card row inside a column: a round icon badge, a text block with the
 * name, code and phone, and an optional tax line, the balance with a caption, and a delete button
 * for users who can manage. The delete button does not delete anything itself; it stores this
 * supplier in the caller-owned `deleting` state, and acting on that state is left to whoever holds
 * it.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand

/** Card body: icon, name, balance and delete button. */
@Composable
internal fun ColumnScope.SupplierCardBody(
    supplier: Supplier,
    canManage: Boolean,
    deleting: MutableState<Supplier?>
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(purchaseSand),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.LocalShipping,
                contentDescription = null,
                tint = purchaseInk,
                modifier = Modifier.size(20.dp)
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives this text block whatever width remains after the fixed badge, spacer,
        // balance column and button, so long text ellipsizes instead of pushing the balance out of
        // view.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The name falls back from arabicName to englishName to code. For example, a blank
            // Arabic name with englishName "Acme" shows "Acme".
            Text(
                supplier.arabicName.ifBlank { supplier.englishName.ifBlank { supplier.code } },
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                color = purchaseInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are dropped before joining, so code "S01" with a blank phone shows just
            // "S01" with no dangling separator. If both are blank, the line is empty.
            Text(
                listOf(supplier.code, supplier.phone).filter { it.isNotBlank() }.joinToString(" • "),
                color = purchaseMuted, fontSize = 12.sp, maxLines = 1
            )
            // The tax line is added only when a tax number exists, so otherwise the block has two
            // lines.
            if (supplier.taxNumber.isNotBlank()) {
                Text("الرقم الضريبي ${supplier.taxNumber}", color = purchaseMuted, fontSize = 12.sp, maxLines = 1)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(money(supplier.balance), fontWeight = FontWeight.Bold, fontSize = 14.sp, color = purchaseInk)
            Text("الرصيد", color = purchaseMuted, fontSize = 11.sp)
        }
        // Without manage rights the button is not composed at all, so this row can never set
        // `deleting`.
        if (canManage) {
            // Keying remember on supplier reuses one click lambda across recompositions until the
            // card shows a different supplier.
            IconButton(onClick = remember(supplier) { { deleting.value = supplier } }) {
                Icon(
                    Icons.Filled.Delete, contentDescription = "حذف",
                    tint = Color(0xFFB42318), modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
