/*
 * Renders one stock voucher line inside a column: a row with the product name and its details on
 * the left, and quantity, costs, an optional sale price and any transfer shortfall on the right.
 * While receiving mode is on, it also shows an input for the quantity actually received. The
 * received map and the receiving flag are shared snapshot state, so typing here or toggling the
 * flag elsewhere recomposes this content.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import kotlin.math.abs

/**
 * Entries in the received map are keyed by product code, so two lines with the same code read and
 * write one shared value.
 */
private class VoucherLineContent(
    private val received: SnapshotStateMap<String, String>,
    private val line: StockVoucherLine,
    private val voucher: StockVoucher,
    private val receivingState: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column all the width the right-hand figures leave, so long
            // names take the squeeze instead of the numbers.
            Column(Modifier.weight(1f)) {
                Text(
                    line.productName,
                    color = purchaseInk,
                    fontWeight = FontWeight.SemiBold
                )
                // listOfNotNull drops missing parts, takeIf drops blank lot, expiry and bin, and
                // the filter drops a blank code; with only a code and a bin set, the result is two
                // pieces joined by one bullet.
                Text(
                    listOfNotNull(
                        line.productCode,
                        line.lot?.takeIf { it.isNotBlank() }?.let { "تشغيلة $it" },
                        line.expiry?.takeIf { it.isNotBlank() }?.let { "انتهاء $it" },
                        line.bin?.takeIf { it.isNotBlank() }?.let { "موقع $it" }).filter { it.isNotBlank() }
                        .joinToString(" • "),
                    color = purchaseMuted,
                    fontSize = 11.5.sp
                )
            }
            Column(
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    "${vNum(line.quantity)} ${line.unit}",
                    color = purchaseInk,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "${pMoney(line.unitCost)} • ${pMoney(line.total)}",
                    color = purchaseMuted,
                    fontSize = 12.sp
                )
                // The sale price shows only when the voucher enables it and the price is above
                // zero.
                if (voucher.showSalePrice && line.salePrice > 0) Text(
                    "سعر البيع ${pMoney(line.salePrice)}",
                    color = purchaseInk,
                    fontSize = 12.sp
                )
                // For transfers, a mismatch shows in the error colour; a negative received
                // quantity hides it, and the 0.0001 tolerance ignores float noise, so quantity 10
                // against 9.5 shows, but 10.00005 does not.
                if (voucher.kind == "Transfer" && line.receivedQuantity >= 0 && abs(
                        line.receivedQuantity - line.quantity
                    ) > 0.0001
                ) Text(
                    "وصل ${vNum(line.receivedQuantity)}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        if (receivingState.value) OutlinedTextField(
            received[line.productCode] ?: "",
            {
                // Stores the text exactly as typed; nothing is parsed here, so blank or
                // non-numeric input stays in the map.
                received[line.productCode] = it
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("الكمية الفعلية") },
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    }
}
