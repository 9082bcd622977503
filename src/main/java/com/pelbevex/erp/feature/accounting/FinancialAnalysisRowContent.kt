/*
 * Renders one period-comparison line: the metric title, the current and previous period values
 * side by side, then the change amount with an optional percentage.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Arrangement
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

import com.pelbevex.erp.data.model.PeriodComparisonLine
import com.pelbevex.erp.feature.common.money

/**
 * Callable only inside a ColumnScope, such as a parent Column that lists the rows.
 */
@Composable
private fun ColumnScope.FinancialAnalysisRowContent(row: PeriodComparisonLine) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(row.metric, style = MaterialTheme.typography.titleSmall)
        // SpaceBetween puts the current-period text at the start edge and the previous-period text
        // at the end edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("${row.currentPeriod}: ${money(row.currentValue)}")
            Text("${row.previousPeriod}: ${money(row.previousValue)}")
        }
        // A null changePercent gives an empty suffix, so only the amount shows; 12.345 becomes " •
        // 12.35%", using the default locale.
        val percentText = row.changePercent?.let { " • %.2f%%".format(it) }.orEmpty()
        Text(
            text = "التغير ${money(row.change)}$percentText",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
