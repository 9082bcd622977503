/*
 * Renders an editable card for one line of a commercial document and writes every edit back into
 * the shared list state instead of changing the line itself. Each callback builds a new list:
 * removal drops the line, and quantity or price changes replace the matching instance with a copy.
 * Because the caller's list state holds the data, assigning the new list triggers recomposition,
 * and this composable is called again with the updated line. Callbacks are remembered per line
 * instance so they always refer to the current object.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.feature.purchases.PurchaseNumberField

/**
 * Editor content of a single document line: product name with a remove button,
 * followed by quantity and price (or estimated cost for purchases) fields.
 */
@Composable
internal fun CommercialLineContent(
    line: CommercialLine,
    lines: MutableState<List<CommercialLine>>,
    isSales: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(9.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all leftover width, which pushes the delete button to the
            // end of the row.
            Text(
                line.productName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge
            )
            // Keying remember on line rebuilds the lambda whenever the line object changes;
            // List.minus drops the first element equal to line, so [A, B] becomes [A].
            val onRemove: () -> Unit = remember(line) {
                { lines.value = lines.value - line }
            }
            IconButton(onClick = onRemove) {
                Icon(Icons.Filled.Delete, contentDescription = null)
            }
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Matching by === edits only this exact instance, even when another line holds equal
            // values; for example, [A, B] with B's quantity set to 3.0 becomes [A, B'], and the
            // next composition passes B' as line, which re-keys remember.
            val onQuantityChange: (Double) -> Unit = remember(line) {
                { value ->
                    lines.value = lines.value.map { if (it === line) it.copy(quantity = value) else it }
                }
            }
            PurchaseNumberField(
                "\u0627\u0644\u0643\u0645\u064a\u0629",
                line.quantity,
                onQuantityChange,
                Modifier.weight(1f),
                false
            )
            val label: String = if (isSales) {
                "\u0627\u0644\u0633\u0639\u0631"
            } else {
                "\u0627\u0644\u062a\u0643\u0644\u0641\u0629 \u0627\u0644\u062a\u0642\u062f\u064a\u0631\u064a\u0629"
            }
            val onPriceChange: (Double) -> Unit = remember(line) {
                { value ->
                    lines.value = lines.value.map { if (it === line) it.copy(unitPrice = value) else it }
                }
            }
            PurchaseNumberField(
                label,
                line.unitPrice,
                onPriceChange,
                Modifier.weight(1f)
            )
        }
    }
}
