/*
 * Opens the supplier view for a company record, identified by that record's key, through the trade
 * context.
 */
package com.pelbevex.erp.feature.platforms.trade

import com.pelbevex.erp.data.model.SyncedRecord

internal class OpenSupplierAction(
    private val ctx: TradeContext,
    private val company: SyncedRecord,
) : () -> Unit {
    override fun invoke() {
        ctx.open(TradeView.Supplier(company.key))
    }
}
