/*
 * Renders the stock-voucher list for one voucher kind (receipt, issue or transfer), backed by the
 * shared ERP snapshot from the view model. StockVouchersPane narrows the snapshot's vouchers to
 * the requested kind, then applies the chosen filter chip, and lays out a header, notices, search
 * box, filter row and one card per voucher. stockVoucherCardMeta and stockVoucherCardAction build
 * each card's secondary text. Creating a voucher sets a local draft, and a non-null draft opens
 * StockVoucherDialog, whose save callbacks clear the draft and post a pane notice. Creation is
 * gated by canManage, and LockedStockEntryNotice explains the read-only mode.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.VoucherKind
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import java.time.LocalDate

@Composable
private fun StockVouchersPane(kind: String, canManage: Boolean, userName: String) {
    // The view model is scoped by Hilt to the current navigation destination, so the dialog below
    // receives the same instance whose snapshot this pane reads.
    val vm: NativeErpViewModel = hiltViewModel()
    val snapshot = vm.snapshot.collectAsStateWithLifecycle().value
    val filters = StockFilter.entries
    // All of these UI states live in remember, so they survive recomposition but reset when the
    // pane leaves composition.
    var filter by remember { mutableStateOf(StockFilter.ALL) }
    var draft by remember { mutableStateOf<StockVoucher?>(null) }
    var paneNotice by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var openNo by remember { mutableStateOf<String?>(null) }
    // The first seven characters of the ISO local date are the year and month, which are shown
    // only as a label in the header.
    val month = LocalDate.now().toString().take(7)
    // This is recomputed only when the snapshot's voucher list or the kind changes, so later steps
    // never see vouchers of another kind.
    val vouchers = remember(snapshot.stockVouchers, kind) { snapshot.stockVouchers.filter { it.kind == kind } }
    // This is a lambda rather than a value, so the number is computed only when a draft is
    // created, from the vouchers of this kind at that moment. With no existing vouchers and a
    // blank company prefix, a kind of "Receipt" gives STV-REC-1001. Otherwise the pattern is
    // inferred from the existing numbers.
    val nextNo: () -> String = {
        val existing = vouchers.map { it.voucherNo }
        val prefix = snapshot.company.voucherPrefix.ifBlank { "STV" }
        if (existing.isEmpty()) "$prefix-${kind.take(3).uppercase()}-1001"
        else PurchaseDocuments.patternFor(prefix, existing).nextFormattedCode(existing)
    }
    // The filter chip further narrows the per-kind list. The header totals still use the
    // unfiltered vouchers.
    val shown = remember(vouchers, filter) { vouchers.filter { filter.matchesKind(it.kind) } }
    LazyColumn(state = rememberLazyListState(), modifier = Modifier.fillMaxSize(), contentPadding = PurchasePaneContentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
                Row(modifier = Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(modifier = Modifier.size(42.dp).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
                        // Kind strings other than "Receipt" and "Issue" all fall through to the
                        // transfer icon.
                        Icon(if (kind == "Receipt") Icons.Default.MoveToInbox else if (kind == "Issue") Icons.Default.Outbox else Icons.Default.SyncAlt, null, tint = MaterialTheme.colorScheme.tertiary)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(VoucherKind.phrase(kind), color = PurchaseInk, fontWeight = FontWeight.Bold)
                        // These totals cover every voucher of this kind, not only the filtered
                        // ones, and the count beside them is vouchers.size.
                        val totalQty = vouchers.sumOf { it.effectiveQty(false) }
                        val totalValue = vouchers.sumOf { it.effectiveValue(false) }
                        PurchaseEnglishText("ENTRY VOUCHERS • $month • ${vouchers.size} • QTY $totalQty • VALUE ${formatPurchaseMoney(totalValue)}", fontSize = 10.4.sp)
                    }
                    // The header button stays visible but is disabled without manage rights. It
                    // replaces any current draft with a fresh voucher.
                    Button(
                        onClick = { draft = newVoucher(snapshot, kind, nextNo, userName) },
                        enabled = canManage,
                        shape = RoundedCornerShape(12.dp),
                        colors = PurchaseButtons.primary(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Icon(Icons.Default.Add, null, Modifier.size(17.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("جديد")
                    }
                }
            }
        }
        // The read-only notice is shown only when creation is locked, directly under the header.
        if (!canManage) {
            item { LockedStockEntryNotice() }
        }
        // A notice appears only after a dialog reported a result through one of its save
        // callbacks. It stays until the pane leaves composition.
        paneNotice?.let { notice ->
            item {
                PurchaseNotice(notice, Modifier.padding(0.dp))
            }
        }
        item {
            PurchaseSearchBox(
                label = "ابحث برقم الإذن أو الصنف أو المورد أو المرجع",
                query = query,
                onQueryChange = { query = it }
            )
        }
        item { stockVouchersFilterRow(filters, filter) { filter = it } }
        // These two empty states are exclusive. The onboarding card appears when the kind has no
        // vouchers at all, and the filter message appears only when vouchers exist but none pass
        // the chip.
        if (vouchers.isEmpty()) {
            item {
                PurchaseCard {
                    Icon(if (kind == "Receipt") Icons.Default.MoveToInbox else if (kind == "Issue") Icons.Default.Outbox else Icons.Default.SyncAlt, null, tint = PurchaseInk, modifier = Modifier.size(30.dp))
                    Text("لا توجد ${VoucherKind.title(kind)} بعد", color = PurchaseInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        when (kind) {
                            "Receipt" -> "أدخل بضاعة إلى مستودع: مشتريات دون فاتورة، مرتجع عميل، رصيد افتتاحي، إنتاج تام… ويُسجَّل القيد تلقائيًا حسب السبب."
                            "Issue" -> "أخرج بضاعة من مستودع: استهلاك داخلي، تالف، منتهي الصلاحية، عينات، صرف للإنتاج، مرتجع لمورد… ويُسجَّل القيد تلقائيًا."
                            else -> "انقل بضاعة بين المستودعات فورًا أو على خطوتين (شحن ثم استلام بما وصل فعلًا)."
                        },
                        color = PurchaseMuted,
                        fontSize = 12.5.sp
                    )
                    // Unlike the header button, this one is omitted entirely, rather than
                    // disabled, when the user cannot manage vouchers.
                    if (canManage) {
                        Button(
                            onClick = { draft = newVoucher(snapshot, kind, nextNo, userName) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface)
                        ) { Text(VoucherKind.title(kind) + " جديد") }
                    }
                }
            }
        } else if (shown.isEmpty()) {
            item { PurchaseCard { Text("لا توجد أذونات ضمن هذا الفلتر.", color = PurchaseMuted) } }
        }
        // Cards are keyed by voucher number, and LazyColumn requires keys to be unique. Two
        // vouchers of one kind with the same number would therefore fail at layout. When shown is
        // empty, no cards are emitted.
        items(
            count = shown.size,
            key = { index -> shown[index].voucherNo },
            contentType = { _ -> null }
        ) { cardIndex ->
            val voucher = shown[cardIndex]
            // Only one card is expanded at a time, because openNo holds a single voucher number.
            val open = openNo == voucher.voucherNo
            PurchaseModuleCardLayout(
                headline = "${voucher.voucherNo} • ${voucher.reason.ifBlank { VoucherKind.title(kind) }}",
                status = VoucherKind.title(kind),
                meta = stockVoucherCardMeta(voucher),
                amount = "",
                highlighted = open,
                action = stockVoucherCardAction(voucher)
            ) {
                // Tapping the open card collapses it. Tapping another card moves the highlight
                // there.
                Row(modifier = Modifier.fillMaxWidth().clickable { openNo = if (open) null else voucher.voucherNo }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The inventory icon marks vouchers without a single item name, whose summary
                    // text stands in for the item.
                    if (voucher.itemName.isBlank()) {
                        Icon(Icons.Default.Inventory2, null, tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.size(14.dp))
                    }
                    Text(stockVoucherSummary(voucher), color = PurchaseInk, fontSize = 12.8.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(formatPurchaseMoney(voucher.effectiveValue(false)), color = PurchaseInk, maxLines = 1)
                }
            }
        }
        // This trailing spacer keeps the last card clear of the list's bottom edge.
        item { Spacer(Modifier.height(12.dp)) }
    }
    // The dialog is composed outside the LazyColumn, so it does not scroll with the list. All
    // three callbacks clear the draft and close the dialog. The last two also pass their message
    // to paneNotice.
    draft?.let { edited ->
        StockVoucherDialog(snapshot, vm, edited, { draft = null }, { draft = null; paneNotice = it }, { draft = null; paneNotice = it })
    }
}

/**
 * Builds the card's meta line from date, source warehouse, party and reference. Transfers add an
 * arrow and the destination warehouse, and transfers still in transit add a pending-receipt label.
 * Other kinds contribute empty strings in those two positions.
 */
private fun stockVoucherCardMeta(voucher: StockVoucher): String {
    val kind = voucher.kind
    return listOf(
        voucher.date,
        warehousesPurchaseName(voucher.fromWarehouseId),
        if (kind == VoucherKind.TRANSFER) "← ${warehousesPurchaseName(voucher.toWarehouseId)}" else "",
        if (kind == VoucherKind.TRANSFER && voucher.isInTransit) "بانتظار الاستلام" else "",
        voucher.partyName,
        voucher.reference
    ).purchaseMeta()
}

/**
 * Links a voucher to the document that generated it, judged only by the reference prefix and the
 * kind. For example, a "Receipt" whose reference starts with "PI-" is labelled as a purchase
 * invoice, and an "Issue" with "SI-" as a sales invoice. Any other combination, including
 * transfers, yields an empty label.
 */
private fun stockVoucherCardAction(voucher: StockVoucher): String {
    val voucherReference = voucher.reference
    return when {
        voucher.kind == "Receipt" && voucherReference.startsWith("PI-") -> "فاتورة مشتريات $voucherReference"
        voucher.kind == "Receipt" && voucherReference.startsWith("SRT-") -> "مرتجع مبيعات $voucherReference"
        voucher.kind == "Issue" && voucherReference.startsWith("PR-") -> "مرتجع مشتريات $voucherReference"
        voucher.kind == "Issue" && voucherReference.startsWith("SI-") -> "فاتورة مبيعات $voucherReference"
        else -> ""
    }
}

/**
 * This is the read-only banner shown when canManage is false. It tells the user that stock
 * vouchers are created through their source cycles (purchases, sales, opening balance or
 * adjustment) rather than here.
 */
@Composable
private fun LockedStockEntryNotice() {
    Box(modifier = Modifier.fillMaxWidth().padding(0.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                Text("إذن المخزون هنا للعرض. للإضافة أو التعديل يُنشأ من دورته الرسمية: مشتريات، مبيعات، رصيد افتتاحي، أو تسوية.", color = PurchaseMuted, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}
