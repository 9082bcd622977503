/*
 * Renders one financial ratio as a row, with its name and note stacked on the left and its
 * formatted value on the right. The Composable invoke is an extension on ColumnScope, so it can
 * only be called inside a Column.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.data.model.FinancialRatio

private class FinancialRatioItem(private val ratio: FinancialRatio) {

    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column the leftover width, which pushes the value text to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = ratio.name,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = ratio.note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A null value shows a fixed placeholder. Otherwise the value gets two decimals plus
            // the unit, so 1.5 with unit "x" becomes "1.50 x".
            val valueText = ratio.value?.let { numeric ->
                String.format("%.2f %s", numeric, ratio.unit)
            } ?: "غير متاح"
            Text(
                text = valueText,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
