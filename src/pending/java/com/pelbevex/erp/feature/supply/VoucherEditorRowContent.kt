/*
 * Renders the quantity editor for one voucher line as a row holding a minus button, a centred
 * decimal text field and a plus button, all tinted with purchaseInk. The field reads the shared
 * draft map under "q:" plus the product code and falls back to the line's stored quantity. All
 * three callbacks are built from the same draft map, line and voucher state, so typed text and
 * button presses act on the same line of the same voucher.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.feature.purchases.purchaseInk

/**
 * Implements a composable function type, so an instance can be passed wherever composable content
 * is expected; it only holds references and keeps no state of its own.
 */
private class VoucherEditorRowContent(
    private val drafts: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val vDelegate: MutableState<StockVoucher>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    // Each callback is remembered with the draft map, line and
                                    // voucher state as keys, so it is rebuilt only when one of
                                    // them changes, not on every recomposition.
                                    IconButton(
                                        onClick = remember(drafts, line, vDelegate) { quantityDecrement(drafts, line, vDelegate) },
                                        modifier = Modifier.size(40.dp)
                                    ) {
                                        Icon(Icons.Rounded.Remove, contentDescription = null, tint = purchaseInk)
                                    }
                                    // A pending draft takes precedence over the model value, so a
                                    // half-typed number stays as entered; without a draft the vNum
                                    // text is shown with its commas removed, e.g. "1,250" becomes
                                    // "1250".
                                    BasicTextField(
                                        value = drafts["q:${line.productCode}"] ?: vNum(line.quantity).replace(",", ""),
                                        onValueChange = remember(drafts, line, vDelegate) { quantityDraftChange(drafts, line, vDelegate) },
                                        modifier = Modifier.width(70.dp),
                                        textStyle = MaterialTheme.typography.titleMedium.copy(color = purchaseInk, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                        singleLine = true
                                    )
                                    IconButton(
                                        onClick = remember(drafts, line, vDelegate) { quantityIncrement(drafts, line, vDelegate) },
                                        modifier = Modifier.size(40.dp)
                                    ) {
                                        Icon(Icons.Rounded.Add, contentDescription = null, tint = purchaseInk)
                                    }
                                }
    }
}
