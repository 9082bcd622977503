/*
 * Renders one customer as a row with a circular initial badge, a name-and-details column that
 * takes the spare width, the balance, and a delete button shown only when canManage is true. It
 * reads only the given Customer and hands that same object to onDelete, so the caller does the
 * actual removal.
 */
package com.pelbevex.erp.feature.customers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseSand

// Card body for one customer row in the customer list.
@Composable
internal fun ColumnScope.CustomerListItemContent(
    customer: Customer,
    canManage: Boolean,
    onDelete: (Customer) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(purchaseSand),
            contentAlignment = Alignment.Center
        ) {
            // Takes the first character of the trimmed Arabic name, so an input such as "  " trims
            // to empty and shows the placeholder glyph instead.
            Text(customer.arabicName.trim().take(1).ifBlank { "؟" }, color = purchaseInk, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) here comes from the enclosing Row, so this column takes the leftover width
        // while the balance and delete button keep their natural size at the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Falls back from Arabic name to English name to code, so a customer with both names
            // blank still shows its code.
            Text(
                text = customer.arabicName.ifBlank { customer.englishName.ifBlank { customer.code } },
                style = MaterialTheme.typography.titleMedium
            )
            // Code and phone are always shown together, even when either one is empty.
            Text(
                text = "${customer.code} • ${customer.phone}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The registration line appears only for commercial customers whose registration
            // number is not blank.
            if (customer.isCommercial && customer.commercialRegistration.isNotBlank()) {
                Text("السجل التجاري: ${customer.commercialRegistration}", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The balance is formatted by the shared money() extension and followed by the currency
        // label.
        Text("${money(customer.balance)} ر.س", style = MaterialTheme.typography.labelLarge)
        if (canManage) {
            // Passes the whole Customer back instead of an id.
            IconButton(onClick = { onDelete(customer) }) {
                Icon(Icons.Default.Delete, contentDescription = "حذف")
            }
        }
    }
}
