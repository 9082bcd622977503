/*
 * Builds the scrolling body of a stock voucher editor as a fixed sequence of lazy list items.
 * Every section reads and writes one shared MutableState<StockVoucher>. The order is: reason,
 * warehouses, data import, product search with an optional scan notice and up to eight matches,
 * the voucher lines, totals from effLines, then the first problem and a bottom spacer. Because the
 * builder reads v.value, query and scanStatus directly, a change to any of them rebuilds the item
 * set. Search rows and line rows are keyed by product code so each row keeps its own state when
 * the list shifts.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.reasonAccount
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.VoucherReason
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.appHighlight

/*
 * The lazy list body of the voucher editor.
 * It lays out the reason chips, warehouse and import sections, the product search,
 * the lines, the totals and any problems. Members declared elsewhere that this part uses:
 *
 * fun pName(p: Product): String
 * fun onReasonPicked(reasons: List<VoucherReason>, v: MutableState<StockVoucher>, t: String)
 * fun VSection(title: String, content: @Composable ColumnScope.() -> Unit)
 * fun ColumnScope.warehouseSection(whNames: List<String>, v: MutableState<StockVoucher>, source: WarehouseDefinition, target: WarehouseDefinition, isReceipt: Boolean)
 * fun ColumnScope.importSection(isReceipt: Boolean, snapshot: NativeErpSnapshot, v: MutableState<StockVoucher>, importing: MutableState<Boolean>)
 * fun productSearchCard(products: List<Product>, v: MutableState<StockVoucher>, snapshot: NativeErpSnapshot, drafts: SnapshotStateMap<String, StockStepDraft>, query: MutableState<String>, scanStatus: MutableState<String>, scanning: MutableState<Boolean>)
 * fun noMatchesRow()
 * fun foundProductRow(p: Product, v: MutableState<StockVoucher>, snapshot: NativeErpSnapshot, drafts: SnapshotStateMap<String, StockStepDraft>, scanStatus: MutableState<String>, query: MutableState<String>)
 * fun voucherLineRow(l: StockVoucherLine, byCode: Map<String, Product>, isReceipt: Boolean, expandedLine: MutableState<String?>, target: WarehouseDefinition, source: WarehouseDefinition, v: MutableState<StockVoucher>, drafts: SnapshotStateMap<String, StockStepDraft>, snapshot: NativeErpSnapshot)
 * fun totalsCard(total: Double, saleTotal: Double, snapshot: NativeErpSnapshot, isReceipt: Boolean, v: MutableState<StockVoucher>)
 */
private fun LazyListScope.voucherEditorItems(
    products: List<Product>,
    problems: List<String>,
    reasons: List<VoucherReason>,
    v: MutableState<StockVoucher>,
    snapshot: NativeErpSnapshot,
    whNames: List<String>,
    source: WarehouseDefinition,
    target: WarehouseDefinition,
    isReceipt: Boolean,
    importing: MutableState<Boolean>,
    drafts: SnapshotStateMap<String, StockStepDraft>,
    query: MutableState<String>,
    scanStatus: MutableState<String>,
    scanning: MutableState<Boolean>,
    byCode: Map<String, Product>,
    expandedLine: MutableState<String?>,
    effLines: List<StockVoucherLine>,
) {
    item {
        VSection("السبب") {
            // The chips show reason titles and highlight the voucher's current title. The pick
            // callback is remembered on v and reasons, so the same lambda is reused across
            // recompositions until either changes. A picked title is passed to onReasonPicked,
            // which resolves it against reasons.
            PurchaseChips(
                reasons.map { it.title }, v.value.reasonInfo.title,
                remember(v, reasons) { { t: String ->
                    onReasonPicked(reasons, v, t)
                } },
            )
            // The counter account is looked up from the voucher's kind and reason on every pass,
            // even for transfers, where the hint below never shows it.
            val acc = reasonAccount(snapshot.inventoryAccounting, v.value.kind,
                v.value.reason)
            // The hint gets a suffix based on kind. "Transfer" adds a fixed note with no accounts.
            // Any other kind shows the INVENTORY account code against the counter account's name
            // and code.
            Text(v.value.reasonInfo.hint +
                if (v.value.kind == "Transfer") "  •  دون قيد (المخزون نفسه بين مستودعين)"
                else "  •  القيد: المخزون ${snapshot.inventoryAccounting.account(AccountRole.INVENTORY).code} ↔ ${acc.name} ${acc.code}",
                color = purchaseMuted, fontSize = 11.5.sp)
        }
    }
    item {
        // The title uses the same "Transfer" check as the hint, because a transfer needs both a
        // source and a target warehouse.
        VSection(if (v.value.kind == "Transfer") "من وإلى" else "المستودع") {
            warehouseSection(whNames, v, source, target, isReceipt)
        }
    }
    item {
        VSection("البيانات") { importSection(isReceipt, snapshot, v, importing) }
    }
    item {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant) {
            productSearchCard(products, v, snapshot, drafts, query, scanStatus, scanning)
        }
    }
    // The notice is added only while scanStatus holds non-blank text.
    if (scanStatus.value.isNotBlank()) item {
        PurchaseNotice(scanStatus.value, Modifier.padding(0.dp))
    }
    // The query is trimmed first, so a query of only spaces shows no results. A single character
    // is already enough to start matching.
    val q = query.value.trim()
    if (q.length >= 1) {
        // A product matches on name, code or barcode, ignoring case. take(8) keeps the first eight
        // in products order, so 20 hits for "a" show only 8 rows.
        val found = products.filter {
            pName(it).contains(q, true) || it.code.contains(q, true) || it.barcode.contains(q, true)
        }.take(8)
        // When nothing matches, the items call below has an empty list, so only the no-matches row
        // appears.
        if (found.isEmpty()) item { noMatchesRow() }
        // The "find:" prefix keeps these keys apart from the "line:" keys, so a product that is
        // both a search hit and a voucher line gets two distinct keys in one list.
        items(found, key = { "find:${it.code}" }) { p ->
            foundProductRow(p, v, snapshot, drafts, scanStatus, query)
        }
    }
    // The count comes from v.value.lines, not from effLines, which feed the totals.
    item { Text("الأصناف (${v.value.lines.size})", color = purchaseInk, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp)) }
    if (v.value.lines.isEmpty()) item {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.padding(14.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("لم تُضف أصناف بعد.", Modifier.padding(top = 4.dp), color = purchaseMuted, fontSize = 12.sp)
            }
        }
    }
    val lines = v.value.lines
    // Keys are "line:" plus productCode, so lazy list keys stay unique only while each product
    // code appears on at most one line.
    items(lines, key = { "line:${it.productCode}" }) { l ->
        voucherLineRow(l, byCode, isReceipt, expandedLine, target, source, v, drafts, snapshot)
    }
    item {
        // Both sums run over effLines rather than the lines listed above, and an empty list gives
        // 0.0 for each.
        val total = effLines.sumOf { it.total }
        val saleTotal = effLines.sumOf { it.saleTotal }
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = appHighlight) {
            totalsCard(total, saleTotal, snapshot, isReceipt, v)
        }
    }
    // Only the first entry of problems is shown; any further problems stay hidden until the ones
    // before them are cleared.
    val e = problems.firstOrNull()
    if (e != null) {
        item { Text(e, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp,
            modifier = Modifier.padding(horizontal = 4.dp)) }
    }
    // A trailing spacer keeps the last item clear of the list's bottom edge.
    item { Spacer(Modifier.height(16.dp)) }
}
