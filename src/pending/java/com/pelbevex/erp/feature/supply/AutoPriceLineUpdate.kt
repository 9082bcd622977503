/*
 * Line transform that replaces the price with autoPrice(product) and sets manualPrice to false;
 * other fields are copied unchanged.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucherLine

internal class AutoPriceLineUpdate(
    private val product: Product,
) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(line: StockVoucherLine): StockVoucherLine =
        line.copy(price = autoPrice(product), manualPrice = false)
}
