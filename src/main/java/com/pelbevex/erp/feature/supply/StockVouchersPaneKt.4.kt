/*
 * Provides the stock voucher editor: an editable voucher held in a MutableState, plus the Compose
 * scaffold around it. Barcode scans and product picks go through addProduct, which merges a
 * product into the draft lines. Per-line edits go through updateLine. The top bar, bottom bar,
 * overflow menu and lazy body all share the same state holders, so a change in one (for example an
 * open flag or the edited voucher) is seen by the others on the next recomposition. Whenever a
 * voucher leaves the editor (finish or opposite voucher), it is first passed through
 * finalizedVoucher so its lines reflect current product pack conditions.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.SyncAlt
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchasePage
import com.pelbevex.erp.feature.purchases.PurchasePageBar

// Line in current pack conditions, looked up by the lower-cased product code.
internal fun effectiveVoucherLine(byCode: Map<String, Product>, snapshot: NativeErpSnapshot, l: StockVoucherLine): StockVoucherLine =
    effectiveLine(l, byCode[l.productCode.lowercase()], snapshot)

/**
 * Builds the voucher to hand out without writing back to editState, so the draft keeps its raw
 * lines. Each line is recomputed through effectiveVoucherLine; a line whose product code is
 * missing from byCode is resolved with a null product.
 */
internal fun finalizedVoucher(editState: MutableState<StockVoucher>, byCode: Map<String, Product>, snapshot: NativeErpSnapshot): StockVoucher {
    val v = editState.value
    return v.copy(lines = v.lines.map { effectiveVoucherLine(byCode, snapshot, it) })
}

/**
 * Merges product p into the draft and returns a status text naming the product and its resulting
 * quantity. With the default qty of 1.0, a product already on the voucher at quantity 2 ends at 3,
 * while a product not yet listed gets a new line of 1.
 */
internal fun addProduct(
    snapshot: NativeErpSnapshot,
    qtyDraft: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    editState: MutableState<StockVoucher>,
    p: Product,
    qty: Double = 1.0,
): String {
    // The match ignores case, so codes that differ only in letter case are treated as the same
    // product.
    val existing = editState.value.lines.firstOrNull { it.productCode.equals(p.code, true) }
    editState.value = if (existing != null)
        // The `!==` check updates only the first matching line found above, even if the list holds
        // several lines with the same code.
        editState.value.copy(lines = editState.value.lines.map { l ->
            if (l !== existing) l else l.copy(quantity = l.quantity + qty) })
    else editState.value.copy(lines = editState.value.lines + StockVoucherLine(
        p.code, pName(p), p.unit.ifBlank { "حبة" }, qty,
        autoCost(p, snapshot), autoPrice = autoPrice(p)))
    // Drops any pending typed quantity for this product, so the field shows the new quantity
    // instead of stale draft text.
    qtyDraft.remove("q:${p.code}")
    // Re-reads the quantity after the update so the message shows the merged total, not qty.
    val s = editState.value.lines.first { it.productCode.equals(p.code, true) }.quantity
    return "✓ ${pName(p)} — الكمية ${vNum(s)}"
}

/**
 * Returns true only when a product was found and added. Otherwise it returns false, and an unknown
 * code also sets an error status.
 */
internal fun scanBarcode(
    products: List<Product>,
    scanStatus: MutableState<String>,
    snapshot: NativeErpSnapshot,
    qtyDraft: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    editState: MutableState<StockVoucher>,
    raw: String,
): Boolean {
    // Input is normalized by asciiCode before matching; if nothing usable remains, it returns
    // false and leaves scanStatus untouched.
    val q = asciiCode(raw)
    if (q.isEmpty()) return false
    // Takes the first product in list order whose barcode or code equals the input ignoring case,
    // so list order decides ties.
    val p = products.firstOrNull {
        it.barcode.equals(q, true) || it.code.equals(q, true)
    }
    if (p == null) {
        scanStatus.value = "✕ الباركود $q غير معروف"
        return false
    }
    scanStatus.value = addProduct(snapshot, qtyDraft, editState, p)
    return true
}

/**
 * Replaces every line whose productCode equals code exactly (case-sensitive, unlike addProduct)
 * with fn applied to it; if no line matches, the voucher is rewritten unchanged.
 */
internal fun updateLine(editState: MutableState<StockVoucher>, code: String, fn: (StockVoucherLine) -> StockVoucherLine) {
    editState.value = editState.value.copy(lines = editState.value.lines.map { l ->
        if (l.productCode == code) fn(l) else l })
}

/**
 * Lays out the editor: a top bar with actions, a bottom finish bar, and a LazyColumn body. All of
 * them receive the same state holders, so opening flags and edits set in one place are read by the
 * others.
 */
@Composable
private fun voucherEditorScaffold(
    onClose: () -> Unit,
    editState: MutableState<StockVoucher>,
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    overflowOpen: MutableState<Boolean>,
    onOpposite: (StockVoucher) -> Unit,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    onDelete: (StockVoucher) -> Unit,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
    onFinish: (StockVoucher) -> Unit,
    disabledReasons: List<String>,
    confirmOpen: MutableState<Boolean>,
    confirmTitle: String,
    confirmReasons: List<String>,
    whs: List<String>,
    destMissing: WarehouseDefinition?,
    srcMissing: WarehouseDefinition?,
    isReceipt: Boolean,
    products: List<Product>,
    qtyDraft: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    effLines: List<StockVoucherLine>,
    query: MutableState<String>,
    expandedLine: MutableState<String?>,
) {
    Scaffold(
        topBar = {
            voucherEditorTopBar(
                onClose, editState, scanStatus, scanOpen, overflowOpen, onOpposite,
                byCode, snapshot, canDelete, onDelete, initial, importOpen, dyeingOpen,
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface) {
                voucherEditorBottomBar(
                    onFinish, editState, byCode, snapshot, disabledReasons, confirmOpen,
                    confirmTitle,
                )
            }
        },
        containerColor = PurchasePage,
    ) { pad ->
        val buildBody: LazyListScope.() -> Unit = remember(
            confirmReasons, editState, snapshot, whs, destMissing, srcMissing,
            isReceipt, products, qtyDraft, byCode, effLines, disabledReasons,
        ) {
            {
                // Inside this lambda `this` is the LazyListScope, passed on so the body can emit
                // items into the LazyColumn.
                voucherEditorBody(
                    products, disabledReasons, confirmReasons, editState, snapshot, whs,
                    destMissing, srcMissing, isReceipt, importOpen, qtyDraft, query,
                    scanStatus, scanOpen, byCode, expandedLine, effLines, this,
                )
            }
        }
        // Scaffold padding comes first, then imePadding, so the list stays clear of both the bars
        // and the keyboard.
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).imePadding(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = buildBody,
        )
    }
}

/**
 * Titles the bar with the live voucher title and number from editState, so the title follows
 * edits.
 */
@Composable
private fun voucherEditorTopBar(
    onClose: () -> Unit,
    editState: MutableState<StockVoucher>,
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    overflowOpen: MutableState<Boolean>,
    onOpposite: (StockVoucher) -> Unit,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    onDelete: (StockVoucher) -> Unit,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
) {
    PurchasePageBar(
        title = "${editState.value.title} ${editState.value.voucherNo}",
        onClose = onClose,
        actions = {
            voucherEditorActions(
                scanStatus, scanOpen, overflowOpen, onOpposite, editState,
                byCode, snapshot, canDelete, onDelete, initial, importOpen, dyeingOpen,
            )
        },
    )
}

/**
 * The single full-width button either finishes or asks for confirmation, depending on
 * disabledReasons.
 */
@Composable
private fun voucherEditorBottomBar(
    onFinish: (StockVoucher) -> Unit,
    editState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    disabledReasons: List<String>,
    confirmOpen: MutableState<Boolean>,
    confirmTitle: String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(8.dp),
    ) {
        // When any reason is listed, the button only sets confirmOpen and does not finish.
        // Otherwise onFinish receives the finalized voucher.
        Button(
            onClick = {
                if (disabledReasons.isNotEmpty()) {
                    confirmOpen.value = true
                } else {
                    onFinish(finalizedVoucher(editState, byCode, snapshot))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                "$confirmTitle ↵",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

/**
 * Each action only flips shared state or calls a callback; the dialogs and screens they open are
 * driven elsewhere by those flags.
 */
@Composable
private fun voucherEditorActions(
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    overflowOpen: MutableState<Boolean>,
    onOpposite: (StockVoucher) -> Unit,
    editState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    onDelete: (StockVoucher) -> Unit,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
) {
Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
    // Clears the previous scan message whenever the scanner is reopened.
    IconButton(
        onClick = { scanOpen.value = true; scanStatus.value = "" },
        modifier = Modifier.size(36.dp),
    ) { Icon(Icons.Rounded.QrCodeScanner, "إضافة صنف", tint = Color.White) }
    // The opposite-voucher callback receives finalized lines, the same as finishing does.
    IconButton(
        onClick = { onOpposite(finalizedVoucher(editState, byCode, snapshot)) },
        modifier = Modifier.size(36.dp),
    ) { Icon(Icons.Rounded.SyncAlt, "سند معاكس", tint = Color.White) }
    // The Box anchors the DropdownMenu to the overflow icon.
    Box {
        IconButton(onClick = { overflowOpen.value = true }, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Rounded.MoreVert, "خيارات", tint = Color.White)
        }
        voucherOverflow(overflowOpen, onDelete, editState, byCode, snapshot, canDelete, initial, importOpen, dyeingOpen)
    }
}
}

@Composable
private fun voucherOverflow(
    overflowOpen: MutableState<Boolean>,
    onDelete: (StockVoucher) -> Unit,
    editState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    canDelete: Boolean,
    initial: StockVoucher,
    importOpen: MutableState<Boolean>,
    dyeingOpen: MutableState<Boolean>,
) {
    // Visibility follows overflowOpen, and every item resets it before acting, so the menu closes
    // on any choice or dismissal.
    DropdownMenu(
        overflowOpen.value,
        onDismissRequest = { overflowOpen.value = false },
    ) {
        if (canDelete) {
            // Deletion passes initial, the voucher as it was opened, not the edited draft in
            // editState.
            DropdownMenuItem(
                text = { Text("حذف السند") },
                leadingIcon = { Icon(Icons.Rounded.Delete, null, tint = Danger) },
                onClick = { overflowOpen.value = false; onDelete(initial) },
            )
        }
        DropdownMenuItem(
            text = { Text("استيراد صنف") },
            leadingIcon = { Icon(Icons.Rounded.Receipt, null, tint = InkSoft) },
            onClick = { overflowOpen.value = false; importOpen.value = true },
        )
        // The dyeing entry is offered only for vouchers whose current type is
        // StockVoucherTypeExchangeInternal; changing the type in the draft shows or hides it.
        if (editState.value.type == StockVoucherTypeExchangeInternal) {
            DropdownMenuItem(
                text = { Text("صباغة") },
                leadingIcon = { Icon(Icons.Rounded.Palette, null, tint = Tertiary) },
                onClick = {
                    overflowOpen.value = false
                    dyeingOpen.value = true
                },
            )
        }
    }
}

/**
 * Emits the body into the given LazyListScope in a fixed order: reason cards, then one header
 * item, then one row per effective line.
 */
private fun voucherEditorBody(
    products: List<Product>,
    disabledReasons: List<String>,
    confirmReasons: List<String>,
    editState: MutableState<StockVoucher>,
    snapshot: NativeErpSnapshot,
    whs: List<String>,
    destMissing: WarehouseDefinition?,
    srcMissing: WarehouseDefinition?,
    isReceipt: Boolean,
    importOpen: MutableState<Boolean>,
    qtyDraft: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    query: MutableState<String>,
    scanStatus: MutableState<String>,
    scanOpen: MutableState<Boolean>,
    byCode: Map<String, Product>,
    expandedLine: MutableState<String?>,
    effLines: List<StockVoucherLine>,
    scope: LazyListScope,
) {
with(scope) {
    // Orange warning cards
    editEditorReasonsCard(disabledReasons)
    // Confirm reasons get a card only when there are some.
    if (confirmReasons.isNotEmpty()) {
        editEditorReasonsCard(confirmReasons)
    }
    item {
        Header(
            whs, destMissing, srcMissing, importOpen, snapshot,
            products, qtyDraft, query, scanStatus, scanOpen, ::finalizedVoucher,
        )
    }
    // Rows are keyed by line id, so ids must be unique within effLines or LazyColumn rejects the
    // list. Rows render the effective lines, while edits go through editState.
    items(effLines, key = { it.id }) { l ->
        LineRow(snapshot, qtyDraft, query, editState, l, isReceipt, byCode, expandedLine)
    }
}
}
