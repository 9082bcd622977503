/*
 * Builds a line update that replaces only the sale price with the parsed text t, or with 0.0 when
 * vParse returns null.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.data.model.StockVoucherLine

private class SalePriceLineUpdate(private val t: String) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(it: StockVoucherLine): StockVoucherLine =
        it.copy(salePrice = t.vParse() ?: 0.0)
}
