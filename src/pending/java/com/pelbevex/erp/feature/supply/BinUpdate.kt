/*
 * Bin selection callback for one line: passes the chosen value to BinLineUpdate through
 * voucherEditorUpdate, so choosing the current bin again clears it.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

internal class BinUpdate(
    private val line: StockVoucherLine,
    private val voucherState: MutableState<StockVoucher>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        voucherEditorUpdate(voucherState, line.productCode, BinLineUpdate(value))
    }
}
