/*
 * Alternate-text callback for one line: each new value is written to that line's barcode through
 * voucherEditorUpdate and AltTextLineUpdate, keyed by product code.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine

internal class AltTextUpdate(
    private val line: StockVoucherLine,
    private val voucherState: MutableState<StockVoucher>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        voucherEditorUpdate(voucherState, line.productCode, AltTextLineUpdate(value))
    }
}
