/*
 * Line transform that toggles bin: when bin is "A", passing "A" yields "" and passing "B" yields
 * "B".
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.data.model.StockVoucherLine

internal class BinLineUpdate(
    private val value: String,
) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(line: StockVoucherLine): StockVoucherLine {
        // Choosing the bin that is already set clears it.
        return line.copy(bin = (if (line.bin == value) "" else value))
    }
}
