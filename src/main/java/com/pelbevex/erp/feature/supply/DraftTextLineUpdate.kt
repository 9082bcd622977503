/*
 * Line transform that sets the note to the given text, unfiltered, and leaves other fields
 * unchanged.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.data.model.StockVoucherLine

internal class DraftTextLineUpdate(
    private val value: String,
) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(line: StockVoucherLine): StockVoucherLine = line.copy(note = value)
}
