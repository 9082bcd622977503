/*
 * Builds an inventory balance report from the given products, analytics, filters and period. It
 * reads the visible-column set and column order from Compose state, then passes the report to the
 * share helper on the context.
 */
package com.pelbevex.erp.feature.inventory

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.shareReport
import com.pelbevex.erp.data.model.Product
import kotlinx.coroutines.CoroutineScope

internal class ShareReportLambda(
    private val context: Context,
    private val products: List<Product>,
    private val analytics: Map<String, InventoryProductAnalytics>,
    private val filters: List<String>,
    private val period: String,
    private val visibleBalanceColumnsDelegate: MutableState<Set<String>>,
    private val balanceColumnOrderDelegate: MutableState<List<String>>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Column state is read when the block runs, not when it is constructed, so the report uses
        // the user's latest column choices.
        val report: PelbevexReport = inventoryBalanceReport(
            products = products,
            analytics = analytics,
            visibleColumns = visibleBalanceColumnsDelegate.value,
            columnOrder = balanceColumnOrderDelegate.value,
            filters = filters,
            period = period
        )
        shareReport(context, report)
    }
}
