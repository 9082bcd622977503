/*
 * Renders the detail screen for one stock voucher as a Compose Scaffold: the top bar comes from
 * voucherTopBar, a status-dependent action bar sits at the bottom, and a lazy list holds a summary
 * card, one row per voucher line and, while receiving, a confirmation block. The action flags live
 * in MutableState holders supplied by the caller, so taps here only flip caller-owned state. The
 * receive flow reads counted quantities from the shared received map, turns them into a
 * per-product map and hands that map to onReceive.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.getPurchaseHairline
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.getPurchasePage
import com.pelbevex.erp.feature.purchases.pMoney

/**
 * Builds the voucher detail UI from data that is already loaded and does no loading itself.
 * canManage gates the whole bottom bar and billable adds the billing button. convertible,
 * onOpposite, onCopy, convertingState and menuOpenState pass straight through to the top bar.
 * received is keyed by productCode and holds text that vParse turns into numbers; it is read here
 * and also passed to each line row.
 */
@Composable
private fun voucherViewContent(
    voucher: StockVoucher,
    onClose: () -> Unit,
    snapshot: NativeErpSnapshot,
    ctx: Context,
    canManage: Boolean,
    menuOpenState: MutableState<Boolean>,
    convertible: Boolean,
    onOpposite: () -> Unit,
    onCopy: () -> Unit,
    convertingState: MutableState<Boolean>,
    receivingState: MutableState<Boolean>,
    billable: Boolean,
    billingState: MutableState<Boolean>,
    reversingState: MutableState<Boolean>,
    received: SnapshotStateMap<String, String>,
    onReceive: (Map<String, Double>) -> Unit
) {
    // Delegating with `by` lets the taps below write straight into the caller's state holders, so
    // the flags survive a recomposition of this function and the caller sees each change.
    var receiving by receivingState
    var billing by billingState
    var reversing by reversingState
    Scaffold(
        containerColor = getPurchasePage(),
        topBar = {
            voucherTopBar(voucher, onClose, snapshot, ctx, canManage, menuOpenState, convertible, onOpposite, onCopy, convertingState)
        },
        bottomBar = {
            if (canManage && (voucher.status == "\u0641\u064a \u0627\u0644\u0637\u0631\u064a\u0642" || voucher.status == "\u0645\u0631\u062d\u0651\u0644")) {
                // The bar appears only for managers and only while status equals one of two
                // literals. For any other status bottomBar emits nothing and Scaffold reserves no
                // space for it.
                Surface(color = MaterialTheme.colorScheme.surface) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        // The first status literal gets a single full-width button that switches
                        // the screen into receiving mode, labelled with the destination warehouse.
                        // Any status reaching the else branch is the second literal, which gets
                        // billing and reversing actions instead.
                        if (voucher.status == "\u0641\u064a \u0627\u0644\u0637\u0631\u064a\u0642") {
                            Button(
                                onClick = { receiving = true },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(46.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.surface
                                )
                            ) { Text("\u0627\u0633\u062a\u0644\u0627\u0645 \u0641\u064a \u00ab${voucher.toWarehouse}\u00bb", fontWeight = FontWeight.SemiBold) }
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The billing button is added only when billable. When it is
                                // present, the two buttons share the row 1.4 to 1, so billing
                                // takes about 58 percent of the width left after the 8 dp gap.
                                if (billable) {
                                    Button(
                                        onClick = { billing = true },
                                        modifier = Modifier
                                            .weight(1.4f)
                                            .height(46.dp),
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = MaterialTheme.colorScheme.primary,
                                            contentColor = MaterialTheme.colorScheme.surface
                                        )
                                    ) { Text("\u0625\u0635\u062f\u0627\u0631 \u0641\u0627\u062a\u0648\u0631\u0629 \u0645\u0628\u064a\u0639\u0627\u062a", fontWeight = FontWeight.SemiBold) }
                                }
                                // Reversing is always offered in this branch. Like the other
                                // buttons, it only sets a caller-owned flag and does no work
                                // itself.
                                OutlinedButton(
                                    onClick = { reversing = true },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(46.dp),
                                    shape = RoundedCornerShape(12.dp)
                                ) { Text("عكس القيد") }
                            }
                        }
                    }
                }
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                PurchaseCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(voucher.reasonInfo.title, modifier = Modifier.weight(1f), color = getPurchaseInk(), fontWeight = FontWeight.Bold)
                        statusPill(voucher.status)
                    }
                    // Each fact is a label/value pair, and optional fields are added only when
                    // non-blank, so missing data leaves no empty row. The first row depends on
                    // kind: a Transfer shows the source and destination warehouses together, and
                    // any other kind shows the single warehouse.
                    val facts = buildList<Pair<String, String>> {
                        add(
                            (if (voucher.kind == "Transfer") "\u0645\u0646 \u2190 \u0625\u0644\u0649" else "\u0627\u0644\u0645\u0633\u062a\u0648\u062f\u0639") to
                                (if (voucher.kind == "Transfer") "${voucher.warehouse} \u2190 ${voucher.toWarehouse}" else voucher.warehouse)
                        )
                        // take(16) keeps at most the first 16 characters and the 'T' separator
                        // becomes a space; a string shorter than 16 characters is kept whole.
                        add("التاريخ" to voucher.date.take(16).replace('T', ' '))
                        if (voucher.partner.isNotBlank()) add(partnerLabel(voucher.kind, voucher.reason) to voucher.partner)
                        if (voucher.externalRef.isNotBlank()) add("المرجع" to voucher.externalRef)
                        if (voucher.createdBy.isNotBlank()) add("\u0623\u0639\u062f\u0651\u0647" to voucher.createdBy)
                        if (voucher.approvedBy.isNotBlank()) add("\u0627\u0639\u062a\u0645\u062f\u0647" to voucher.approvedBy)
                        if (voucher.postedAt.isNotBlank()) add("\u0631\u064f\u062d\u0651\u0644" to voucher.postedAt.take(16).replace('T', ' '))
                        // At most one billing row appears. An existing billed invoice number wins
                        // and is shown with its amount. Otherwise, a Receipt with reason
                        // "purchase" in the second status literal gets a pending row, and every
                        // other voucher gets none.
                        when {
                            voucher.billedInvoiceNo.isNotBlank() ->
                                add("فاتورة المورد" to "${voucher.billedInvoiceNo} \u2022 ${pMoney(voucher.billedAmount)}")
                            voucher.kind == "Receipt" && voucher.reason == "purchase" && voucher.status == "\u0645\u0631\u062d\u0651\u0644" ->
                                add("\u0627\u0644\u0641\u0648\u062a\u0631\u0629" to "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0641\u0627\u062a\u0648\u0631\u0629 \u0627\u0644\u0645\u0648\u0631\u062f")
                        }
                        if (voucher.sourceDocument.isNotBlank()) add("من المستند" to voucher.sourceDocument)
                        if (voucher.convertedTo.isNotBlank()) add("\u062d\u064f\u0648\u0650\u0651\u0644 \u0625\u0644\u0649" to voucher.convertedTo)
                        if (voucher.notes.isNotBlank()) add("ملاحظات" to voucher.notes)
                    }
                    // Labels sit in a fixed 84 dp column and values take the rest of the width, so
                    // long values wrap within their own column instead of pushing the labels
                    // aside.
                    facts.forEach { (label, value) ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(label, color = getPurchaseMuted(), fontSize = 12.sp, modifier = Modifier.width(84.dp))
                            Text(value, color = getPurchaseInk(), fontSize = 13.sp, modifier = Modifier.weight(1f))
                        }
                    }
                    HorizontalDivider(color = getPurchaseHairline())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The three figures split the row 0.8 : 1 : 1.2, giving the money figure
                        // the widest slot. The line count comes from voucher.lines, while quantity
                        // and total come from the voucher's own fields.
                        PurchaseFigure("\u0627\u0644\u0623\u0635\u0646\u0627\u0641", voucher.lines.size.toString(), Modifier.weight(0.8f))
                        PurchaseFigure("\u0627\u0644\u0643\u0645\u064a\u0629", vNum(voucher.quantity), Modifier.weight(1f))
                        PurchaseFigure("\u0627\u0644\u0642\u064a\u0645\u0629", pMoney(voucher.total), Modifier.weight(1.2f), emphasized = true)
                    }
                    // Sale figures appear only when the voucher allows them and saleTotal is
                    // positive. Profit is saleTotal minus total, so 120 minus 100 gives 20. When
                    // saleTotal is below total, the figure goes negative and uses the error
                    // colour; otherwise null is passed as the colour.
                    if (voucher.showSalePrice && voucher.saleTotal > 0) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PurchaseFigure("\u0628\u0633\u0639\u0631 \u0627\u0644\u0628\u064a\u0639", pMoney(voucher.saleTotal), Modifier.weight(1f))
                            val profit = voucher.saleTotal - voucher.total
                            PurchaseFigure(
                                "الربح المتوقع", pMoney(profit), Modifier.weight(1f),
                                color = if (voucher.saleTotal < voucher.total) MaterialTheme.colorScheme.error else null
                            )
                        }
                    }
                }
            }
            // Rows are keyed by "v:" plus productCode, so product codes must be unique within a
            // voucher, because Compose rejects duplicate keys in a lazy list. Every row receives
            // the same receiving flag.
            items(voucher.lines, key = { "v:" + it.productCode }) { line ->
                voucherLineRow(line, received, voucher, receiving = receiving)
            }
            // Counted quantity per line, clamped to the sent quantity; the shortfall is valued at unit cost.
            if (receiving) {
                // counted is recomputed on every composition from the received map, so edits made
                // in the line rows update both the shortfall and the map that confirm sends.
                // associate keeps the last entry for a repeated productCode. Example with 10 sent:
                // text "7" gives 7, text "12" is clamped to 10, and text for which vParse returns
                // null falls back to 10.
                item {
                    val counted = voucher.lines.associate { l ->
                        l.productCode to (vParse(received[l.productCode].orEmpty()) ?: l.quantity).coerceIn(0.0, l.quantity)
                    }
                    // The fallback to l.quantity on a missing key makes that line's shortfall
                    // zero. Example: sent 10, counted 7 and unit cost 2.5 give 3 × 2.5 = 7.5.
                    // Counts never exceed the sent quantity, so no line adds a negative amount.
                    val shortaged = voucher.lines.sumOf { l ->
                        (l.quantity - (counted[l.productCode] ?: l.quantity)) * l.unitCost
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A total of 0.004 or less shows no notice; above that, the error-coloured
                        // notice includes the shortfall formatted by pMoney.
                        if (shortaged > 0.004) {
                            Text(
                                "\u0646\u0642\u0635 \u0628\u0642\u064a\u0645\u0629 ${pMoney(shortaged)} \u064a\u064f\u0642\u064a\u064e\u0651\u062f \u0641\u0642\u062f\u064b\u0627 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u0646\u0642\u0644 \u0641\u064a \u062d\u0633\u0627\u0628 \u0627\u0644\u062a\u0627\u0644\u0641 \u0648\u0627\u0644\u0647\u0627\u0644\u0643.",
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.5.sp
                            )
                        }
                        // onReceive gets the same counted map the notice was computed from.
                        // receiving is cleared only after onReceive returns, which removes this
                        // block and passes receiving=false to the line rows on the next
                        // composition.
                        Button(
                            onClick = {
                                onReceive(counted)
                                receiving = false
                            },
                            modifier = Modifier.fillMaxWidth().height(46.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.surface
                            )
                        ) { Text("التأكيد") }
                    }
                }
            }
            // The trailing spacer adds room after the last item, on top of the list's 12 dp
            // content padding and 10 dp item spacing, so the final row does not sit flush against
            // the bottom bar.
            item {
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
