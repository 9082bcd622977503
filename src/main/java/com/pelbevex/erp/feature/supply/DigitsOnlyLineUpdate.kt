/*
 * Line transform that writes a filtered copy of the input into expiry; filtering runs before
 * truncation, so "a1b2-c3" becomes "12-3".
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.data.model.StockVoucherLine

internal class DigitsOnlyLineUpdate(
    private val value: String,
) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(line: StockVoucherLine): StockVoucherLine {
        // Keeps only digits and dashes, at most 10 characters.
        return line.copy(expiry = value.filter { it.isDigit() || it == '-' }.take(10))
    }
}
