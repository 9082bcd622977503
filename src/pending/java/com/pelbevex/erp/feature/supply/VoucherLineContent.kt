/*
 * Renders the card body for one stock voucher line as a Compose content lambda: a header with
 * product name, stock balance and expand/delete buttons; a summary chip beside the line total at
 * cost; editable cost and, optionally, sale-price amounts; and, when expanded, lot/expiry, bin
 * chips and a note. Values are read from the constructor arguments, and every edit goes through
 * helper functions that receive the same voucherState, line and drafts. Cost and price drafts
 * share one map, keyed "c:" or "p:" plus the product code.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.util.Locale
import kotlin.math.abs

// Card body of one voucher line: header, quantity and total, cost/price fields and,
// when expanded, lot/expiry, bin and note.
internal class VoucherLineContent(
    private val open: Boolean, private val isReceipt: Boolean,
    private val target: WarehouseDefinition?, private val source: WarehouseDefinition?,
    private val line: StockVoucherLine, private val voucherState: MutableState<StockVoucher>,
    private val have: Double, private val isShort: Boolean,
    private val expandedLine: MutableState<String>, private val drafts: SnapshotStateMap<String, String>,
    private val byCode: Map<String, Product>, private val snapshot: NativeErpSnapshot
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes all free width, so the expand and delete buttons stay
                // pinned to the row's end however long the name is.
                Column(Modifier.weight(1f)) {
                    Text(
                        line.productName,
                        color = purchaseInk,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Shows the code and the balance in the line's unit; when isShort is true, the
                    // whole line turns the theme's error colour and gets a warning suffix.
                    Text(
                        "${line.productCode} • الرصيد ${vNum(have)} ${line.unit}${if (isShort) " • لا يكفي" else ""}",
                        color = if (isShort) MaterialTheme.colorScheme.error else purchaseMuted,
                        fontSize = 11.5.sp
                    )
                }
                // The current open flag and the shared expandedLine state both go to the helper,
                // which decides the new expanded state.
                IconButton(onClick = { toggleLineExpanded(open, line, expandedLine) }) {
                    expandIcon(open)
                }
                IconButton(onClick = { deleteLine(line, voucherState) }) {
                    Icon(Icons.Rounded.Delete, null)
                }
            }
            // The summary sits on the left, and the weighted spacer pushes the cost-total column
            // to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(12.dp), color = purchasePage) {
                    voucherLineSummary(drafts, line, voucherState)
                }
                Spacer(Modifier.weight(1f))
                // The effective values come from the product map, the snapshot and the line
                // together, so the total can differ from the line's own stored cost.
                val eff =
                    voucherEditorEff(byCode, snapshot, line)
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "الإجمالي بالتكلفة",
                        color = purchaseMuted,
                        fontSize = 11.sp
                    )
                    // The total is the quantity times the effective unit cost; for example, 4
                    // units at 2.5 give 10.0 before formatting.
                    Text(
                        pMoney(line.quantity * eff.unitCost),
                        color = purchaseInk,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // This is recomputed because the earlier eff is scoped to the previous Row's lambda
            // and cannot be seen here.
            val eff =
                voucherEditorEff(byCode, snapshot, line)
            // The lookup uses the lowercased code, so a product is found only if byCode is keyed
            // by lowercase codes; null disables the catalogue-cost hint below.
            val product = byCode[line.productCode.lowercase()]
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arguments are the label, the effective value, the manual flag, the pending
                // draft text for this product's cost, and the commit, change and reset callbacks;
                // the receipt wording differs only in the label.
                AutoAmount(
                    if (isReceipt) "تكلفة الوحدة" else "التكلفة",
                    eff.unitCost,
                    line.costManual,
                    drafts["c:${line.productCode}"],
                    true,
                    { commitCostDraft(drafts, line, eff, voucherState) },
                    { draftCostChanged(drafts, line, voucherState, it) },
                    { resetCost(drafts, line, product, snapshot, voucherState) },
                    Modifier.weight(1f)
                )
                // The sale-price field exists only while the voucher's showSalePrice flag is set,
                // and its draft lives under the "p:" key.
                if (voucherState.value.showSalePrice) {
                    AutoAmount(
                        "سعر البيع",
                        eff.salePrice,
                        line.priceManual,
                        drafts["p:${line.productCode}"],
                        true,
                        { commitPriceDraft(drafts, line, eff, voucherState) },
                        { priceChanged(drafts, line, voucherState, it) },
                        { resetPrice(drafts, line, product, voucherState) },
                        Modifier.weight(1f)
                    )
                }
            }
            // Both values must be positive, which keeps the margin division away from zero and
            // hides the line when a price is missing.
            if (voucherState.value.showSalePrice && eff.salePrice > 0 && eff.unitCost > 0) {
                val profit = eff.salePrice - eff.unitCost
                // The margin is profit over sale price, formatted with Locale.US so the decimal
                // point does not depend on the device locale; for a sale of 12 and cost of 9 it
                // reads a profit of 3 and 25.0%.
                Text(
                    "ربح الوحدة ${pMoney(profit)} • الهامش ${
                        String.format(
                            Locale.US,
                            "%.1f",
                            profit / eff.salePrice * 100.0
                        )
                    }%",
                    color = if (profit < 0) MaterialTheme.colorScheme.error else purchaseMuted,
                    fontSize = 11.5.sp
                )
            }
            // The catalogue cost is shown only for a manually overridden cost that differs from it
            // by more than 0.004; for example, 10.00 against 10.003 shows nothing, but 10.00
            // against 10.01 shows the hint.
            if (line.costManual && product != null && autoCost(
                    product,
                    snapshot
                ) > 0 && abs(line.unitCost - autoCost(product, snapshot)) > 0.004
            ) {
                Text(
                    "التكلفة في بطاقة الصنف ${pMoney(autoCost(product, snapshot))}",
                    color = purchaseMuted,
                    fontSize = 11.sp
                )
            }
            // Everything below appears only for the expanded line, and lot and expiry only on
            // receipts.
            if (open) {
                if (isReceipt) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            line.lot,
                            { v -> lotChanged(line, voucherState, v) },
                            label = lotLabel,
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        // The number keyboard only changes the input method; any text still
                        // reaches expiryChanged.
                        OutlinedTextField(
                            line.expiry,
                            { v ->
                                expiryChanged(
                                    line,
                                    voucherState,
                                    v
                                )
                            },
                            label = expiryLabel,
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
                }
                // Transfers list the target warehouse's bins and every other kind lists the
                // source's; a null warehouse yields an empty list, which hides the picker.
                val bins =
                    if (voucherState.value.kind == "Transfer") target?.bins
                        ?: emptyList() else source?.bins ?: emptyList()
                if (bins.isNotEmpty()) {
                    // Only the "Issue" kind gets the wording about taking goods from a location;
                    // all other kinds use the storing wording.
                    Text(
                        if (voucherState.value.kind == "Issue") "يُصرف من الموقع" else "يُخز\u064e\u0651ن في الموقع",
                        color = purchaseMuted,
                        fontSize = 11.5.sp
                    )
                    // At most the first 30 bins are offered as chips, with the line's current bin
                    // passed as the selection.
                    PurchaseChips(bins.take(30), line.bin) { v ->
                        binChanged(
                            line,
                            voucherState,
                            v
                        )
                    }
                }
                // The note field is shown for every voucher kind once the line is expanded.
                OutlinedTextField(
                    line.note,
                    { v ->
                        noteChanged(
                            line,
                            voucherState,
                            v
                        )
                    },
                    label = noteLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                )
            }
        }
    }
}

/*
 * Renders one stock voucher line inside a column: a row with the product name and its details on
 * the left, and quantity, costs, an optional sale price and any transfer shortfall on the right.
 * While receiving mode is on, it also shows an input for the quantity actually received. The
 * received map and the receiving flag are shared snapshot state, so typing here or toggling the
 * flag elsewhere recomposes this content.
 */
/**
 * Entries in the received map are keyed by product code, so two lines with the same code read and
 * write one shared value.
 */
private class ReceivedVoucherLineContent(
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
