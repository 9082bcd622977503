/*
 * Callback for one line's expiry field: every new value goes through DigitsOnlyLineUpdate, so the
 * stored expiry is the filtered, truncated text rather than the raw input.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

internal class DigitsOnlyUpdate(
    private val line: StockVoucherLine,
    private val voucherState: MutableState<StockVoucher>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        voucherEditorUpdate(voucherState, line.productCode, DigitsOnlyLineUpdate(value))
    }
}
