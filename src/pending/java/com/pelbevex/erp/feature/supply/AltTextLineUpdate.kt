/*
 * Line transform that copies the given text into barcode as typed, with no filtering.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.data.model.StockVoucherLine

internal class AltTextLineUpdate(
    private val value: String,
) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(line: StockVoucherLine): StockVoucherLine = line.copy(barcode = value)
}
