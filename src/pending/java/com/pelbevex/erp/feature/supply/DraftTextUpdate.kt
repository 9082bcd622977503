/*
 * Text-change callback for one line: each new value becomes that line's note through
 * voucherEditorUpdate and DraftTextLineUpdate, keyed by the line's product code.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

internal class DraftTextUpdate(
    private val line: StockVoucherLine,
    private val voucherState: MutableState<StockVoucher>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        voucherEditorUpdate(voucherState, line.productCode, DraftTextLineUpdate(value))
    }
}
