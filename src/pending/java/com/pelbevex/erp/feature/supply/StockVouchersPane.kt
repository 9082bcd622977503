/*
 * Formats and parses quantities and amounts for stock vouchers, accepting Arabic-Indic and Persian
 * digits, and fills a voucher line's unit cost and sale price automatically unless the user has
 * marked them manual. autoCost falls back from the product's own cost to the newest
 * purchase-invoice line for the same code, and effectiveLine applies autoCost and autoPrice
 * according to each line's manual flags. AutoAmount shows such an amount either as a tappable
 * read-only card or as an editable field, and its callbacks let the caller flip the manual flag
 * and keep the raw typed text.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.SyncAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.ReportTone
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.core.report.launchShareReport
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.VoucherKind
import com.pelbevex.erp.data.model.VoucherReason
import com.pelbevex.erp.data.model.VoucherReasons
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.model.WarehouseKinds
import com.pelbevex.erp.data.model.purchaseWarehouse
import com.pelbevex.erp.data.model.reasonAccount
import com.pelbevex.erp.data.model.salesWarehouse
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.feature.products.productPriceBeforeTax
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePage
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchasePicker
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.getPurchaseHairline
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.getPurchasePage
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchaseSand
import com.pelbevex.erp.feature.templates.TemplatePrintButton
import com.pelbevex.erp.feature.templates.printType
import com.pelbevex.erp.feature.templates.toPrintDoc
import com.pelbevex.erp.ui.theme.appHighlight
import com.pelbevex.erp.ui.theme.toned
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

/**
 * Green accent for the edit hint on the read-only amount card.
 */
private val voucherGain @Composable get() = toned(0xFF15803D)

/** Qty formatter showing up to 3 decimals, trimming trailing zeros. */
fun vNum(v: Double): String =
    if (kotlin.math.abs(v - kotlin.math.round(v)) < 1e-9) java.lang.String.format(Locale.US, "%,d", kotlin.math.round(v).toLong())
    else BigDecimal(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** Parse a qty accepting Arabic/Persian digits and comma decimals (data stays ASCII). */
fun vParse(raw: String): Double? = raw.trim().map { c ->
    when {
        c in '\u0660'..'\u0669' -> ('0' + (c - '\u0660'))
        c in '\u06F0'..'\u06F9' -> ('0' + (c - '\u06F0'))
        // Both separators become '.', so "1,5" parses as 1.5 and every comma is read as a decimal
        // point.
        c == '\u066B' || c == ',' -> '.'
        else -> c
    }
}.joinToString("").toDoubleOrNull()

/**
 * Same digit mapping as vParse, but separators are kept and text is returned, not a number.
 */
private fun asciiCode(raw: String): String = raw.trim().map { c ->
    when {
        c in '\u0660'..'\u0669' -> ('0' + (c - '\u0660'))
        c in '\u06F0'..'\u06F9' -> ('0' + (c - '\u06F0'))
        else -> c
    }
}.joinToString("")

/**
 * Blank names fall through from Arabic to English to the product code.
 */
fun pName(p: Product) = p.arabicName.ifBlank { p.englishName.ifBlank { p.code } }

/** Best unit cost: product default, else the latest purchase cost. */
fun autoCost(p: Product?, snapshot: NativeErpSnapshot): Double {
    // A missing product yields 0.0 rather than a lookup.
    if (p == null) return 0.0
    // Only a positive product cost wins, so a zero cost falls through to purchase history.
    if (p.cost > 0) return p.cost
    // Invoices are sorted newest first, so the first line with the same code (case ignored) and a
    // positive cost is the latest one. The result is 0.0 when no such line exists.
    return snapshot.purchaseInvoices.sortedByDescending { it.invoiceDate }
        .flatMap { it.lines }
        .firstOrNull { it.productCode.equals(p.code, true) && it.unitCost > 0 }?.unitCost ?: 0.0
}

fun autoPrice(p: Product?): Double = if (p == null) 0.0 else productPriceBeforeTax(p)

/**
 * Each field is recomputed only when it is not manual and a product is known; otherwise the stored
 * value stays.
 */
private fun effectiveLine(l: StockVoucherLine, p: Product?, snapshot: NativeErpSnapshot): StockVoucherLine =
    l.copy(
        unitCost = if (!l.costManual && p != null) autoCost(p, snapshot) else l.unitCost,
        salePrice = if (!l.priceManual && p != null) autoPrice(p) else l.salePrice,
    )

/** Two-decimal amount text. */
fun money2(v: Double) = java.lang.String.format(Locale.US, "%.2f", v)

/**
 * An amount shown read-only until tapped (onEdit); in manual mode it is an
 * editable field whose trailing button restores the automatic value.
 */
@Composable
fun AutoAmount(
    label: String, value: Double, manual: Boolean, text: String?,
    enabled: Boolean, onEdit: () -> Unit, onText: (String) -> Unit, onAuto: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // In manual mode the caller's raw text wins. Without it, a value of zero or less shows as
    // blank rather than "0.00".
    if (manual) {
        OutlinedTextField(
            value = text ?: if (value > 0) money2(value) else "",
            onValueChange = { raw ->
                onText(raw.filter { it.isDigit() || it == '.' || it == '\u066B' }.take(12))
            },
            label = { Text("$label (يدوي)", maxLines = 1) },
            singleLine = true,
            trailingIcon = { IconButton(onClick = onAuto) { Icon(Icons.Default.Refresh, contentDescription = null) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = RoundedCornerShape(12.dp),
            modifier = modifier,
        )
    } else {
        // Tapping the card calls onEdit, and a disabled card ignores taps.
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            color = purchasePage,
            onClick = onEdit, enabled = enabled,
        ) {
            androidx.compose.foundation.layout.Row(
                Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                    Text(money2(value), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold)
                }
                Text("تعديل", style = MaterialTheme.typography.labelMedium, color = voucherGain, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Builds pieces of the stock voucher screen: an auto-calculated amount with an optional edit hint,
 * pill badges, kind-dependent titles and partner captions, and a draft counter-voucher derived
 * from an existing voucher. The kind strings Issue, Receipt and Transfer drive every branch, so
 * the title, partner and reversal helpers must agree on those values. oppositeVoucher relies on
 * VoucherReasons.opposite for the reason and takes the new number and preparer from its caller.
 */
// Body of an automatically calculated amount: caption, formatted value and an edit hint when editable.
@Composable
private fun AutoAmountContent(label: String, value: Double, enabled: Boolean) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
        Text(
            text = "$label • تلقائي",
            color = purchaseMuted,
            fontSize = 10.5.sp,
            maxLines = 1
        )
        // The value takes the remaining width through weight(1f), so the edit icon stays at the
        // row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = pMoney(value),
                modifier = Modifier.weight(1f),
                color = purchaseInk,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            if (enabled) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "تعديل يدوي",
                    modifier = Modifier.size(15.dp),
                    tint = purchaseMuted
                )
            }
        }
    }
}

/**
 * Builds a draft that reverses v. Approval, posting, total and invoice link are cleared so the
 * copy starts unposted and unapproved.
 */
private fun oppositeVoucher(
    v: StockVoucher,
    no: String,
    userName: String,
): StockVoucher {
    // Any kind other than Issue or Receipt, Transfer included, yields a Transfer.
    val oppositeKind = when (v.kind) {
        "Issue" -> "Receipt"
        "Receipt" -> "Issue"
        else -> "Transfer"
    }
    // For a Transfer the warehouses swap: the copy sends goods from the old destination, or from
    // the old source when that is blank, back to the old source. The external reference keeps the
    // source's value or falls back to its voucher number.
    return v.copy(
        no = no,
        kind = oppositeKind,
        date = Instant.now().toString(),
        status = "مسودة",
        reason = VoucherReasons.opposite(v.kind, v.reason),
        warehouse = if (oppositeKind == "Transfer") v.toWarehouse.ifBlank { v.warehouse } else v.warehouse,
        toWarehouse = if (oppositeKind == "Transfer") v.warehouse else "",
        externalRef = v.externalRef.ifBlank { v.voucherNo },
        note = "معاكس لـ ${v.title} ${v.voucherNo}",
        preparedBy = userName,
        approvedBy = "",
        approvedAt = "",
        // A transfer receives what was actually sent; other kinds reverse the full quantity.
        lines = v.lines.map { line ->
            val q = if (v.kind == "Transfer" && line.receivedQuantity >= 0) line.receivedQuantity else line.quantity
            // Example: a transfer line of 10 with 8 received reverses 8, while a negative received
            // value falls back to the full 10. Resetting receivedQuantity to -1 marks the line as
            // not yet received. Lines left at zero or below are dropped.
            line.copy(quantity = q, receivedQuantity = -1.0)
        }.filter { it.quantity > 0.0 },
        postedRef = "",
        totalValue = 0.0,
        // Link the counter-document to its source.
        sourceVoucherNo = v.voucherNo,
        linkedInvoiceNo = "",
    )
}


/**
 * Title of the reverse action, keyed by the source voucher's kind.
 */
private fun oppositeTitle(kind: String) = when (kind) {
    "Issue" -> "تحويل إلى إذن إضافة"
    "Receipt" -> "تحويل إلى إذن صرف"
    else -> "تحويل عكسي"
}

/**
 * Only Issue gets the sales-invoice title; Receipt, Transfer and unknown kinds get the purchase
 * one.
 */
private fun invoiceTitle(kind: String) = if (kind == "Issue") "تحويل إلى فاتورة مبيعات" else "تحويل إلى فاتورة مشتريات"

/**
 * Order matters: Transfer wins over any reason. Next, the purchase and supplier-return reasons
 * pick the supplier caption and customer-return picks the customer caption, before the fallback by
 * kind. For example, a Receipt with reason customer-return shows the customer caption.
 */
private fun partnerLabel(kind: String, reason: String) = when {
    kind == "Transfer" -> "المسؤول عن النقل"
    reason == "purchase" || reason == "supplier-return" -> "المورد"
    reason == "customer-return" -> "العميل"
    kind == "Issue" -> "الجهة أو الشخص المستلم"
    else -> "الجهة المسل\u0650\u0651مة"
}


@Composable
private fun VPill(text: String, strong: Boolean = false, danger: Boolean = false, tint: Color? = null) {
    val shape = RoundedCornerShape(50)
    // An explicit tint overrides danger, and danger overrides strong.
    val container = when {
        tint != null -> tint
        danger -> MaterialTheme.colorScheme.errorContainer
        strong -> purchaseInk
        else -> purchaseSand
    }
    Surface(shape = shape, color = container) {
        // Text is white only for a strong pill with no tint and no danger, so it reads on the dark
        // ink container; tinted pills always use ink text.
        Text(
            text = text,
            color = if (strong && tint == null && !danger) Color.White else if (tint != null)
                purchaseInk
            else if (danger) MaterialTheme.colorScheme.onErrorContainer else purchaseInk,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}

/*
 * Shows one kind of stock voucher as a searchable list with status tabs, with an editor or a
 * read-only view for the selected voucher below the list. The search text, status tab and open
 * voucher number use rememberSaveable, so they survive activity recreation. The unsaved draft and
 * the notice use plain remember and are lost then. listContent receives the raw state holders and
 * writes to them directly. The editor and view callbacks first run the outer action, then clear
 * draft or openNo so the panel closes.
 */
@Composable
fun StockVouchersPane(
    snapshot: NativeErpSnapshot,
    kind: String,
    canManage: Boolean,
    canApprove: Boolean,
    userName: String,
    nextNo: () -> String,
    onSave: (StockVoucher) -> Unit,
    onPost: (StockVoucher) -> Unit,
    onReceive: (StockVoucher, Map<String, Double>) -> Unit,
    onReverse: (StockVoucher) -> Unit,
    onDelete: (StockVoucher) -> Unit,
    onBill: (StockVoucher, String, Double, Double, Double) -> Unit = { _, _, _, _, _ -> },
    nextNoFor: (String) -> String = { nextNo() },
    onConvertToInvoice: (StockVoucher, Customer?, Supplier?, String, Double) -> Unit = { _, _, _, _, _ -> },
) {
    // Every list, tab and lookup below works only on this kind's subset, so a voucher of another
    // kind can never be opened or shown here.
    val vouchers = snapshot.stockVouchers.filter { it.kind == kind }
    val paneNoticeState = remember { mutableStateOf<String?>(null) }
    var paneNotice by paneNoticeState
    // The search text is kept raw and trimmed only for matching, so the field still shows what the
    // user typed.
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val filterState = rememberSaveable { mutableStateOf("الكل") }
    var statusFilter by filterState

    val openNoState = rememberSaveable { mutableStateOf<String?>(null) }
    var openNo by openNoState
    val draftState = remember { mutableStateOf<StockVoucher?>(null) }
    var draft by draftState
    // An all-space query counts as blank through query.isBlank() and matches everything. A query
    // of " 12 " is trimmed to "12" and matches any header field or line that contains "12".
    val normalizedQuery = query.trim()
    // تبويبات الحالة: «بانتظار الموافقة» و«ملغى» تظهران فقط إن وُجد سند بهما، و«في الطريق» للتحويلات وحدها.
    val filters = buildList {
        add("الكل")
        add("مسودة")
        if (vouchers.any { it.status == "بانتظار الموافقة" }) add("بانتظار الموافقة")
        if (kind == "Transfer") add("في الطريق")
        add("مرحّل")
        add("معكوس")
        if (vouchers.any { it.status == "ملغى" }) add("ملغى")
    }
    // البحث في بيانات رأس السند أولاً، ثم في أسماء الأصناف ورموزها.
    val shown = vouchers.filter { voucher ->
        (statusFilter == "الكل" || voucher.status == statusFilter) &&
            (query.isBlank() ||
                listOf(
                    voucher.voucherNo, voucher.partner, voucher.externalRef, voucher.warehouse,
                    voucher.toWarehouse, voucher.reasonInfo.title, voucher.notes,
                ).any { it.contains(normalizedQuery, ignoreCase = true) } ||
                voucher.lines.any {
                    it.productName.contains(normalizedQuery, ignoreCase = true) ||
                        it.productCode.contains(normalizedQuery, ignoreCase = true)
                })
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The last argument is a seven-character prefix of the ISO date, which is year and month.
        // The LazyListScope is passed in as "this" so that listContent can add items to this
        // column.
        listContent(
            canManage, vouchers, shown, snapshot, kind, nextNo, userName, LocalDate.now().toString().take(7),
            draftState, paneNoticeState,
            queryState, filters, filterState,
            openNoState,
            this,
        )
    }

    // openNo is copied into a local val because a delegated var cannot be smart-cast after the
    // null check.
    val resolvedOpenNo = openNo
    // The open voucher is looked up again by number on every recomposition. If it leaves the
    // snapshot, nothing is shown even though openNo stays set.
    val resolvedOpen = if (resolvedOpenNo != null) vouchers.firstOrNull { it.voucherNo == resolvedOpenNo } else null
    // المسودة قيد التحرير أولاً، وإلا السند المفتوح إن كان قابلاً للتعديل والمستخدم يملك الإدارة.
    val editing = draft ?: run {
        val open = resolvedOpen
        if (open != null && open.isEditable && canManage) open else null
    }
    // This branch gives the editor priority. A voucher that is open but not editable, or opened by
    // a user without canManage, falls through to the read-only view.
    if (editing != null) {
        // مسودة لم تُحفظ بعد لا تكون في القائمة.
        val inList = if (draft != null) vouchers.any { it.voucherNo == editing.voucherNo } else true
        VoucherEditor(
            editing,
            inList,
            snapshot,
            canApprove,
            userName,
            { draft = null; openNo = null },
            { voucher ->
                saveEditing(onSave, kind, draftState, openNoState, paneNoticeState, voucher)
            },
            { voucher ->
                postEditing(onPost, kind, draftState, openNoState, paneNoticeState, voucher)
            },
            {
                // The outer delete runs before the panel state is cleared, and the deleted voucher
                // is still passed in as it.
                onDelete(it)
                draft = null; openNo = null
            },
            { nextNoEditing(nextNoFor, userName, openNoState, draftState, it) },
            { current, customer, supplier, method, paid ->
                onConvertToInvoice(current, customer, supplier, method, paid)
                // Both fields are reset so that neither the draft nor the reopened voucher brings
                // the editor back after conversion.
                draft = null
                openNo = null
                // The invoice number is not known here, so the notice only points the user to
                // where the number will appear.
                paneNotice = "تُنشأ الفاتورة من ${current.voucherNo}؛ رقمها يظهر في الإذن عند «حُوِّل إلى»."
            },
        )
    } else if (resolvedOpen != null) {
        // resolvedOpen is non-null in this branch, so every lambda captures that exact voucher and
        // not a later lookup.
        VoucherView(
            resolvedOpen,
            canManage,
            { openNo = null },
            { map -> onReceive(resolvedOpen, map); openNo = null },
            { onReverse(resolvedOpen); openNo = null },
            { number, subtotal, vatRate, paid ->
                onBill(resolvedOpen, number, subtotal, vatRate, paid)
                // The view is closed only after onBill returns, and only openNo is cleared because
                // no draft exists in this branch.
                openNo = null
            },
            { billVoucher(resolvedOpen, nextNo, userName, openNoState, draftState) },
            snapshot,
            { nextNoVoucher(resolvedOpen, nextNoFor, userName, openNoState, draftState) },
            { customer, supplier, method, paid ->
                onConvertToInvoice(resolvedOpen, customer, supplier, method, paid)
                // Unlike the editor path, draft is not cleared here because the view is only
                // reached while draft is null.
                openNo = null
                paneNotice = "تُنشأ الفاتورة من ${resolvedOpen.voucherNo}؛ رقمها يظهر في الإذن عند «حُوِّل إلى»."
            },
        )
    }
}

/*
 * Builds the summary strip at the top of the stock vouchers pane from a voucher list supplied by
 * the caller. Open and posted counts and the posted total are recomputed from that list on every
 * recomposition. New-voucher creation goes through the caller-owned draft state, so whatever reads
 * that state sees the voucher the button builds.
 */
// Summary row of the stock vouchers pane: the number of open vouchers, the vouchers posted
// this month with their total value, and the button to start a new one.
@Composable
private fun StockVouchersSummary(
    vouchers: List<StockVoucher>,
    canManage: Boolean,
    snapshot: NativeErpSnapshot,
    kind: String,
    nextNo: () -> String,
    userName: String,
    month: String,
    draft: MutableState<StockVoucher?>,
) {
    // The month filter is computed inside the row, so it re-runs whenever vouchers or month
    // change. Month is matched as a leading prefix of the stored date text.
    Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A posted voucher counts for the month by its posting date, or by its own date when it has none.
        val posted = vouchers.filter { it.status == "مرحّل" && (it.postedAt.ifBlank { it.date }).startsWith(month) }
        // Weights 1, 1 and 1.3 split the width left after the unweighted button. The value column
        // gets 1.3/3.3, about 39%, since money strings run longest.
        Column(Modifier.weight(1f)) {
            // Open vouchers are counted across the whole list, not just the given month.
            Text("${vouchers.count { it.isOpen() }}", color = PurchaseInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Text("مفتوحة", color = PurchaseMuted, fontSize = 11.5.sp)
        }
        Column(Modifier.weight(1f)) {
            Text("${posted.size}", color = PurchaseInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            // One line keeps the longer label from wrapping in its narrow column.
            Text("مرحّلة هذا الشهر", color = PurchaseMuted, fontSize = 11.5.sp, maxLines = 1)
        }
        Column(Modifier.weight(1.3f)) {
            // sumOf over an empty list yields zero, so a month with nothing posted shows a zero
            // amount.
            Text(pMoney(posted.sumOf { it.total }), color = PurchaseInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            Text("قيمتها", color = PurchaseMuted, fontSize = 11.5.sp)
        }
        // Without permission the button is absent, and the three columns share the full width.
        if (canManage) {
            // Each click replaces any existing draft. nextNo is passed as a function, so no number
            // is produced during composition.
            Button(
                onClick = { draft.value = newVoucher(snapshot, kind, nextNo, userName) },
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface),
            ) {
                // A null description leaves the adjacent text as the button's only label.
                Icon(Icons.Filled.Add, null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(4.dp))
                Text("جديد", fontSize = 12.sp)
            }
        }
    }
}

/*
 * Keeps a stock voucher pane's local state: a notice, the draft being edited, the open voucher
 * number and the chip filter. Every action clears the open number. Save and post pass the voucher
 * to the caller's callbacks and then drop the draft.
 */
@Composable
private fun StockVouchersPane(
    kind: String,
    filters: List<String>,
    nextNo: () -> String,
    nextNoFor: (kind: String) -> String,
    userName: String,
    onSave: (StockVoucher) -> Unit,
    onPost: (StockVoucher) -> Unit,
) {
    var paneNotice by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<StockVoucher?>(null) }
    var openNo by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("حركة") }
    fun saveResult(it: StockVoucher) {
        onSave(it); draft = null; openNo = null
        // A notice is shown only when the voucher's kind differs from this pane's kind, so the
        // user learns which page lists it.
        paneNotice = if (it.kind != kind) "حُفظ ${it.title} ${it.voucherNo} — تجده في صفحة «${it.title}»." else null
    }
    fun postResult(it: StockVoucher) {
        onPost(it); draft = null; openNo = null
        paneNotice = if (it.kind != kind) "رُحّل ${it.title} ${it.voucherNo} — تجده في صفحة «${it.title}»." else null
    }
    // يفتح مسودة معاكسة للسند برقم جديد من نوعها.
    fun resetOpenNo(cur: StockVoucher) {
        openNo = null
        // The first oppositeVoucher call uses an empty number just to learn the opposite kind, so
        // nextNoFor numbers the draft in that kind's sequence.
        draft = oppositeVoucher(cur, nextNoFor(oppositeVoucher(cur, "", userName).kind), userName)
    }
    fun copyAsDraft(open: StockVoucher) {
        openNo = null
        // The copy starts unposted and undeleted with a zero amount, and every line's qtyRemaining
        // is set to -1.0.
        draft = open.copy(
            voucherNo = nextNo(), date = Instant.now().toString(), postedAt = "", status = "مسودة",
            postedBy = userName, deletedAt = "", deletedBy = "", lines = open.lines.map { l -> l.copy(qtyRemaining = -1.0) },
            reversesVoucher = open.voucherNo, reversedByVoucher = "", amountSar = 0.0,
        )
    }
    fun oppositeDraft(open: StockVoucher) {
        openNo = null
        draft = oppositeVoucher(open, nextNoFor(oppositeVoucher(open, "", userName).kind), userName)
    }
    // شريط فلاتر الصفحة
    @Composable
    fun filterChips() {
        val cur = filter
        // Picking a chip replaces filter, and the pane recomposes.
        PurchaseChips(filters, cur, { filter = it })
    }
}

/*
 * Edits one stock voucher in a full-width dialog. The working copy lives in vState, and every
 * recomposition derives from it the processed lines, shortages, validation messages and the label
 * of the primary button. These values and the shared state holders go to VoucherEditorContent.
 * That content opens the scan, convert, import and post-confirmation dialogs by setting the
 * boolean states declared here. Each of those dialogs writes its result back into vState or passes
 * a finalized copy to the caller's callbacks.
 */
@Composable
private fun VoucherEditor(
    initial: StockVoucher,
    saved: Boolean,
    snapshot: NativeErpSnapshot,
    canApprove: Boolean,
    userName: String,
    onClose: () -> Unit,
    onSave: (StockVoucher) -> Unit,
    onPost: (StockVoucher) -> Unit,
    onDelete: (StockVoucher) -> Unit,
    onOpposite: (StockVoucher) -> Unit = {},
    onConvert: (StockVoucher, Customer?, Supplier?, String, Double) -> Unit = { _, _, _, _, _ -> }
) {
    // Keyed on the voucher number, so opening a voucher with a different number discards unsaved
    // edits, while recompositions for the same number keep them.
    val vState = remember(initial.voucherNo) { mutableStateOf(initial) }
    var v by vState
    val menuOpen = remember { mutableStateOf(false) }
    val convertState = remember { mutableStateOf(false) }
    var convertOpen by convertState
    // استيراد بنود من فاتورة سابقة (مبيعات ↔ مشتريات حسب نوع الإذن).
    val importState = remember { mutableStateOf(false) }
    var importOpen by importState
    // Cleared whenever the voucher number changes, and shared by the scan handler and the content
    // so both see the same entries.
    val drafts = remember(initial.voucherNo) { mutableStateMapOf<String, Pair<String, String>>() }
    val q = remember { mutableStateOf("") }
    val scanState = remember { mutableStateOf(false) }
    var scanOpen by scanState
    val scanStatusState = remember { mutableStateOf("") }
    var scanStatus by scanStatusState
    // تأكيد صريح قبل الترحيل.
    val confirmState = remember { mutableStateOf(false) }
    var confirmPost by confirmState
    val expandedLine = remember { mutableStateOf<String?>(null) }
    val products = snapshot.products
    // Keys are lowercased and every lookup lowercases its code, so matching ignores case; if two
    // products share a code, the last one wins.
    val byCode = remember(products) { products.associateBy { it.code.lowercase() } }

    val warehouses = snapshot.warehouses.filter { it.isActive }
    // Adds the voucher's own warehouse names even when they are inactive, so a saved choice can
    // still be shown. Blanks are dropped, and the default name is used only when nothing is left.
    val whNames = (warehouses.map { it.name } + listOf(v.warehouse, v.toWarehouse))
        .filter { it.isNotBlank() }.distinct()
        .ifEmpty { listOf("المستودع الرئيسي") }
    val source = warehouses.firstOrNull { it.name == v.warehouse }
    val target = warehouses.firstOrNull { it.name == v.toWarehouse }
    val isReceipt = v.kind == "Receipt"
    // البنود بعد المعالجة.
    val eff = v.lines.map { voucherEditorEff(byCode, snapshot, it) }
    // A missing product counts as zero stock. The 1e-4 tolerance skips float noise: with stock 5,
    // quantity 5.00005 is not short (5.0001 is not less than 5.00005), but quantity 6 is.
    val shortages =
        if (isReceipt) emptyList()
        else v.lines.filter { (byCode[it.productCode.lowercase()]?.quantity ?: 0.0) + 1e-4 < it.quantity }
    // الكمية يجب أن تكون أكبر من صفر.
    val zeroQty = v.lines.any { it.quantity <= 0.0 }
    // If the source warehouse is not found, allowNegative is treated as false, so any shortage
    // still counts.
    val hasShortage = shortages.isNotEmpty() && source?.allowNegative != true

    val needsApproval = !isReceipt && source?.transferApproval == true
    val reasons = VoucherReasons.of(v.kind)

    // Each broken rule adds one message; an empty list means none of these checks failed.
    val problems = buildList {
        if (v.lines.isEmpty()) add("أضف صنفًا واحدًا على الأقل.")
        if (zeroQty) add("كل الكميات يجب أن تكون أكبر من صفر.")
        if (v.kind == "Transfer" && (v.toWarehouse.isBlank() || v.toWarehouse == v.warehouse))
            add("اختر مستودعًا مختلفًا للتحويل إليه.")
        if (hasShortage) add("الرصيد لا يكفي: ${shortages.joinToString("، ") { it.productName }}.")
        // Checks the processed lines (eff), not the raw ones, because those hold the cost that
        // would actually be used.
        if (isReceipt && v.updateCost) {
            val zero = eff.any { it.unitCost <= 0 }
            if (zero) add("صنف بلا تكلفة: عدّل تكلفته يدويًا (✎)، أو أوقف «تحديث التكلفة».")
        }
    }
    // نص الزر الأساسي بحسب الحالة والموافقة.
    val primaryText = when {
        needsApproval && v.status == "مسودة" && !canApprove -> "إرسال للموافقة"
        needsApproval && v.status == "بانتظار الموافقة" -> "موافقة وترحيل"
        v.kind == "Transfer" && v.twoStep -> "شحن التحويل"
        else -> "ترحيل"
    }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        VoucherEditorContent(
            onClose, vState, scanStatusState, scanState, menuOpen, onOpposite, byCode, snapshot, saved, onDelete,
            initial, importState, convertState, onSave, problems, confirmState, primaryText, reasons, whNames,
            source, target, isReceipt, products, drafts, eff, q, expandedLine,
        )
    }

    if (scanOpen) {
        val vt = v.title
        BarcodeCameraDialog("$vt — امسح الأصناف", scanStatus,
            { code -> voucherEditorScan(products, scanStatusState, snapshot, drafts, vState, code) },
            { scanOpen = false })
    }
    if (convertOpen) {
        // The preview is rebuilt on each recomposition while the dialog is open, and the confirm
        // callback finalizes again so it uses the state at click time.
        val preview = voucherEditorFinalized(vState, byCode, snapshot)
        VoucherConvertDialog(
            preview, snapshot, { convertOpen = false },
            { c, s, w, d ->
                convertOpen = false
                onConvert(voucherEditorFinalized(vState, byCode, snapshot), c, s, w, d)
            })
    }
    if (importOpen) {
        val kind = v.kind
        VoucherImportDialog(
            kind, snapshot, { importOpen = false },
            { doc ->
                importOpen = false
                // Imported codes that match no product code or barcode are dropped, so added.size
                // counts only the lines that matched.
                val added = doc.lines.mapNotNull { (code, qty, price) ->
                    val p = byCode[code.lowercase()] ?: products.firstOrNull {
                        it.barcode.equals(code, true)
                    } ?: return@mapNotNull null
                    // A positive document price sets the unit price for sales and the unit cost
                    // for purchases, and marks that field editable. A zero or negative price falls
                    // back to the automatic value.
                    StockVoucherLine(
                        productCode = p.code, productName = pName(p), unit = p.unit.ifBlank { "حبة" },
                        quantity = qty, unitCost = autoCost(p, snapshot),
                        unitPrice = if (doc.isSale && price > 0) price else autoPrice(p),
                        priceIsEditable = doc.isSale && price > 0,
                        costIsEditable = !doc.isSale && price > 0,
                    ).let { if (!doc.isSale && price > 0)
                        it.copy(unitCost = price)
                    else it }
                }
                // دمج بنود متطابقة الكود بدلاً من تكرارها داخل المستند.
                val all = (v.lines + added).groupBy { it.productCode.lowercase() }
                    .map { (_, g) -> g.first().copy(quantity = g.sumOf { it.quantity }) }
                // سبب تلقائي بحسب الاتجاه، يُعتمد إن كان من أسباب هذا النوع.
                val autoReason = when {
                    v.kind == "Receipt" && doc.isSale -> "customer-return"
                    v.kind == "Issue" && !doc.isSale -> "supplier-return"
                    v.kind == "Receipt" && !doc.isSale -> "purchase"
                    else -> v.reason
                }
                // Partner and external reference are filled only when blank, while sourceDoc is
                // always replaced by the imported number.
                v = v.copy(
                    lines = all,
                    partner = v.partner.ifBlank { doc.party },
                    externalRef = v.externalRef.ifBlank { doc.number },
                    reason = if (VoucherReasons.of(v.kind).any { it.id == autoReason })
                        autoReason else v.reason,
                    sourceDoc = doc.number,
                )
                // تنبيه من الخصم/الإضافة المزدوجة للمخزون.
                scanStatus = when {
                    v.kind == "Issue" && doc.isSale ->
                        "✓ أُضيف ${added.size} صنف من ${doc.number} — تنبيه: فاتورة المبيعات خصمت الكمية من المخزون؛ ترحيل هذا الإذن يخصمها مرة أخرى."
                    v.kind == "Receipt" && !doc.isSale ->
                        "✓ أُضيف ${added.size} صنف من ${doc.number} — تنبيه: فاتورة الشراء أضافت الكمية للمخزون؛ ترحيل هذا الإذن يضيفها مرة أخرى."
                    else -> "✓ أُضيف ${added.size} صنف من ${doc.number}"
                }
            })
    }
    if (confirmPost) {
        AlertDialog(
            onDismissRequest = { confirmPost = false },
            title = { PostConfirmTitle(primaryText) },
            text = { PostConfirmText(needsApproval, canApprove, vState) },
            confirmButton = { PostConfirmButton(needsApproval, vState, canApprove, onSave, byCode, snapshot, onPost, userName, confirmState) },
            dismissButton = { PostDismissButton(confirmState) },
        )
    }

}

/*
 * Renders the action controls of a stock voucher editor, and changes only state that the caller
 * owns. Scanning, importing and converting just set flags in the MutableState holders passed in,
 * so the work they start happens wherever those holders are read. The opposite and delete actions
 * run at once through the callbacks passed in.
 */
// Action buttons of the voucher editor bar: the scan button and the overflow menu with its items.
@Composable
private fun RowScope.EditorTopBarActions(
        scanStatusState: MutableState<String>,
        scanningState: MutableState<Boolean>,
        menuOpenState: MutableState<Boolean>,
        onOpposite: (StockVoucher) -> Unit,
        vState: MutableState<StockVoucher>,
        byCode: Map<String, Product>,
        snapshot: NativeErpSnapshot,
        saved: Boolean,
        onDelete: (StockVoucher) -> Unit,
        initial: StockVoucher,
        importingState: MutableState<Boolean>,
        convertingState: MutableState<Boolean>,
) {
    // These delegated vars write straight through to the caller's holders, so assigning them here
    // changes shared state and recomposes wherever it is read.
    var scanStatus by scanStatusState
    var scanning by scanningState
    var menuOpen by menuOpenState
    var importing by importingState
    var converting by convertingState
    // The current voucher decides which menu items appear and whether they are enabled.
    val v by vState

    // Clearing scanStatus before scanning starts means no earlier status is left showing when the
    // new scan begins.
    IconButton(onClick = { scanStatus = ""; scanning = true }) {
        Text("󰐲", style = ErpIconSize.LARGE)
    }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menuOpen = true }) {
            Text("󰇙", style = ErpIconSize.LARGE)
        }
        // Every item closes the menu before it acts.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                    text = { },
                    onClick = { menuOpen = false; importing = true },
                    leadingIcon = { })
            // Transfer vouchers get no invoice item. For example, a Transfer voucher with three
            // lines shows only import, opposite and, when saved, delete.
            if (v.kind != "Transfer") {
                DropdownMenuItem(
                        text = { Text(invoiceTitle(v.kind)) },
                        enabled = v.lines.isNotEmpty(),
                        onClick = { menuOpen = false; converting = true },
                        leadingIcon = { })
            }
            // The opposite callback receives finalized(vState, byCode, snapshot), which is
            // computed from the holder when the item is tapped.
            DropdownMenuItem(
                    text = { Text(oppositeTitle(v.kind)) },
                    enabled = v.lines.isNotEmpty(),
                    onClick = { menuOpen = false; onOpposite(finalized(vState, byCode, snapshot)) },
                    leadingIcon = { })
            // Delete is offered only for saved vouchers, and it passes initial, the voucher as
            // given, not the edited v.
            if (saved) {
                DropdownMenuItem(
                        text = { },
                        onClick = { menuOpen = false; onDelete(initial) },
                        leadingIcon = { })
            }
        }
    }
}

/*
 * Lays out the voucher editor's two bottom buttons and wires them to state owned by the caller.
 * The draft button passes vState, byCode and snapshot through voucherEditorFinalized and hands the
 * result to onSave. The primary button only sets confirmState to true, so whatever observes that
 * flag does the rest.
 */
// Bottom action row of the voucher editor: save the voucher as a draft, or open the
// confirmation dialog for the primary action.
@Composable
internal fun voucherEditorActionRow(
    onSave: (StockVoucher) -> Unit,
    vState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    problems: List<String>,
    confirmState: MutableState<Boolean>,
    primaryText: String,
) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keyed on all four inputs so the click lambda is rebuilt whenever any of them changes.
        val saveDraftAction = remember(onSave, vState, byCode, snapshot) {
            { voucherEditorSaveClick(onSave, vState, byCode, snapshot) }
        }
        // Weights 1f against 1.4f give the primary button 1.4/2.4, about 58%, of the width left
        // after the 8dp gap. This button stays disabled while the voucher has no lines.
        OutlinedButton(onClick = saveDraftAction, Modifier.weight(1f).height(46.dp), enabled = vState.value.lines.isNotEmpty(), shape = RoundedCornerShape(12.dp)) { Text("حفظ كمسودة", maxLines = 1) }
        val openConfirmAction = remember { { confirmState.value = true } }
        // Enabled only when the caller's problems list is empty, so an empty list is what allows
        // confirmation.
        Button(onClick = openConfirmAction, Modifier.weight(1.4f).height(46.dp), enabled = problems.isEmpty(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface)) { Text(primaryText, fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * Receives the MutableState itself rather than its value, so the finalizer works from whatever the
 * state holds at click time.
 */
private fun voucherEditorSaveClick(
    onSave: (StockVoucher) -> Unit,
    vState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
) { onSave(voucherEditorFinalized(vState, byCode, snapshot)) }

/*
 * Builds the scrolling body of a stock voucher editor as a fixed sequence of lazy list items.
 * Every section reads and writes one shared MutableState<StockVoucher>. The order is: reason,
 * warehouses, data import, product search with an optional scan notice and up to eight matches,
 * the voucher lines, totals from effLines, then the first problem and a bottom spacer. Because the
 * builder reads v.value, query and scanStatus directly, a change to any of them rebuilds the item
 * set. Search rows and line rows are keyed by product code so each row keeps its own state when
 * the list shifts.
 */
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

/*
 * Builds the warehouse part of a stock voucher form. Every control reads the voucher from the
 * shared MutableState and writes back a modified copy through updateVoucher. The source picker and
 * the sale-price switch always appear. The destination picker, its held-stock note and the
 * two-step switch appear only when the voucher kind is "Transfer", and the cost switch appears
 * only when the caller passes isReceipt. Warnings are shown as text and never block an edit.
 */
/** يضبط سبب الأذن على السبب الذي يطابق عنوانه [t]. */
private fun selectReason(
    reasons: List<VoucherReason>, voucherState: MutableState<StockVoucher>, t: String,
) {
    val v = currentVoucher(voucherState)
    // first throws NoSuchElementException when no reason has title t. With duplicate titles the
    // earliest one wins, and its id, not its title, is stored.
    val reason = reasons.first { it.title == t }
    updateVoucher(voucherState, v.copy(reason = reason.id))
}

/** قسم المستودعات + تعريفات الأذن: من/إلى، تحذير بإلحاح، نقل ثنائي، تكلفة، إظهار سعر البيع. */
@Composable
private fun ColumnScope.warehouseSection(
    whNames: List<String>,
    voucherState: MutableState<StockVoucher>,
    source: WarehouseDefinition?,
    target: WarehouseDefinition?,
    isReceipt: Boolean,
) {
    val v = currentVoucher(voucherState)
    // Callbacks call currentVoucher again when they fire instead of reusing v, so each edit copies
    // the latest voucher rather than the one read at composition.
    PurchasePicker(
        if (v.kind == "Transfer") "من" else "المستودع",
        v.warehouse, whNames, { updateVoucher(voucherState, currentVoucher(voucherState).copy(warehouse = it)) },
        Modifier.fillMaxWidth(), purchasePage,
    )
    // تحذير دون منع: استلام مشتريات في مستودع لا يستلمها عادةً،
    // أو صرف من مستودع محتجز لغير الإتلاف أو الإرجاع لمورد.
    if (source != null) {
        // Only the first matching case yields a message. For example, an Issue with reason "sale"
        // from a held-stock warehouse gets the second warning.
        val warn = when {
            currentVoucher(voucherState).kind == "Receipt" && !source.allowsPurchases && currentVoucher(voucherState).reason == "purchase" ->
                "هذا المستودع (${WarehouseKinds.title(source.kind)}) لا يستلم مشتريات عادةً."
            currentVoucher(voucherState).kind == "Issue" && source.isHeldStock &&
                currentVoucher(voucherState).reason !in listOf("damaged", "expired", "supplier-return") ->
                "هذا مستودع ${WarehouseKinds.title(source.kind)}؛ الصرف منه عادةً إتلاف أو إرجاع لمورد."
            else -> null
        }
        if (warn != null) Text(warn, color = MaterialTheme.colorScheme.error, fontSize = 11.5.sp)
    }
    if (v.kind == "Transfer") {
        // A blank toWarehouse is shown as a placeholder label instead of an empty value.
        val destV = currentVoucher(voucherState).toWarehouse.ifBlank { "اختر" }
        PurchasePicker(
            "إلى", destV,
            whNames.filter { it != currentVoucher(voucherState).warehouse },
            { updateVoucher(voucherState, currentVoucher(voucherState).copy(toWarehouse = it)) },
            Modifier.fillMaxWidth(), purchasePage,
        )
        // الوجهة مستودع محتجز: ما يُنقل إليها يخرج من البيع.
        if (target?.isHeldStock == true) {
            Text(
                "الوجهة ${WarehouseKinds.title(target.kind)}: ما يُنقل إليها يخرج من البيع.",
                color = purchaseMuted, fontSize = 11.5.sp,
            )
        }
        VSwitch(
            "على خطوتين", "شحن الآن، ثم استلام بما وصل فعلًا؛ النقص يُقيَّد فقدًا أثناء النقل.",
            v.twoStep,
        ) { updateVoucher(voucherState, currentVoucher(voucherState).copy(twoStep = it)) }
    }
    if (isReceipt) VSwitch(
        "تحديث تكلفة الصنف", "تصبح تكلفة الصنف المتوسط المرجح بعد الاستلام.",
        v.updateCost,
    ) { updateVoucher(voucherState, currentVoucher(voucherState).copy(updateCost = it)) }
    VSwitch(
        "إظهار سعر البيع", "يُعرض سعر بيع كل صنف وقيمة الإذن بسعر البيع والربح المتوقع، ويُطبع ويُشارَك معه.",
        v.showSalePrice,
    ) { updateVoucher(voucherState, currentVoucher(voucherState).copy(showSalePrice = it)) }
}

/*
 * Renders the editable fields of a stock voucher inside a column: partner and external reference,
 * optional supplier chips, notes, a source-document line and an import button. Every edit writes a
 * full copy of the voucher back into voucherState, so the caller owns the voucher and recomposes
 * from it. The import button only raises importingState and leaves the import itself to whoever
 * observes that flag.
 */
// Voucher editor section: partner and external reference row, purchase partner chips,
// notes field, source document line and the import button.
@Composable
private fun ColumnScope.VoucherEditorFields(
    isReceipt: Boolean,
    voucherState: MutableState<StockVoucher>,
    snapshot: NativeErpSnapshot,
    importingState: MutableState<Boolean>,
) {
    // The delegated read goes through voucherState each time, so the edit lambdas below copy the
    // current value rather than a stale one.
    val voucher by voucherState
    // Partner label depends on kind and reason; the external reference has its own field.
    val partnerTitle = partnerLabel(voucher.kind, voucher.reason)
    // With weights 1.3 and 1, the partner field gets about 57% of the row (1.3 / 2.3) and the
    // reference field the rest.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedTextField(
            value = voucher.partner,
            onValueChange = { voucherState.value = voucher.copy(partner = it) },
            modifier = Modifier.weight(1.3f),
            label = { Text(partnerTitle) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        OutlinedTextField(
            value = voucher.externalRef,
            onValueChange = { voucherState.value = voucher.copy(externalRef = it) },
            modifier = Modifier.weight(1f),
            label = { Text("المستند (مرجع خارجي)") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
    }
    // Supplier picker chips for supplier-bound receipts (free typing stays available above).
    if (isReceipt && voucher.reason == "purchase") {
        // Uses the Arabic name, or the code when the name is blank, and drops suppliers where both
        // are blank. At most the first 10 are kept, in snapshot order.
        val suppliers = snapshot.suppliers.map { it.arabicName.ifBlank { it.code } }.filter { it.isNotBlank() }.take(10)
        if (suppliers.isNotEmpty()) {
            // The current partner is passed in as the selected chip, and picking a chip replaces
            // the partner text.
            PurchaseChips(suppliers, voucher.partner) { voucherState.value = voucher.copy(partner = it) }
        }
    }
    OutlinedTextField(
        value = voucher.notes,
        onValueChange = { voucherState.value = voucher.copy(notes = it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ملاحظات") },
        shape = RoundedCornerShape(12.dp)
    )
    // A blank source document hides this line entirely.
    if (voucher.sourceDocument.isNotBlank()) {
        Text("من المستند: ${voucher.sourceDocument}", color = purchaseMuted, fontSize = 11.5.sp)
    }
    OutlinedButton(
        onClick = { importingState.value = true },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    ) {
        // The icon is decorative, since the button text already carries its meaning.
        Icon(Icons.Rounded.FileUpload, contentDescription = null)
        Spacer(Modifier.size(6.dp))
        Text("استيراد بنود من إكسل / PDF / Word")
    }
}

/*
 * Draws the voucher editor's add-item row, where typed text or a scan request feeds the caller's
 * voucher state. Pressing Done passes the query, products, snapshot, drafts and voucher to
 * scanVoucher, and the field is emptied only when that call returns true. The query, scanStatus
 * and scanning states all belong to the caller: this row only reads and writes them.
 */
// Search-and-scan row of the voucher editor, with its text field, clear button and scan button.
@Composable
private fun voucherSearchRow(products: List<Product>, v: MutableState<StockVoucher>, snapshot: NativeErpSnapshot, drafts: SnapshotStateMap<String, String>, query: MutableState<String>, scanStatus: MutableState<String>, scanning: MutableState<Boolean>) {
    // The fixed 48dp height keeps the row the same size whether or not the clear button is shown.
    Row(Modifier.padding(start = 14.dp, end = 4.dp).height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Search, null, Modifier.size(19.dp), tint = getPurchaseMuted())
        Spacer(Modifier.width(8.dp))
        // A false result from scanVoucher on Done leaves the typed text in place so it can be
        // edited and retried. The hint is drawn in the same Box as the inner field and only while
        // the query is empty.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = getPurchaseInk()),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (scanVoucher(products, scanStatus, snapshot, drafts, v, query.value)) query.value = "" }),
            decorationBox = { inner -> Box { if (query.value.isEmpty()) Text("أضف صنفًا: ابحث أو امسح الباركود", color = getPurchaseMuted(), fontSize = 13.sp, maxLines = 1); inner() } }
        )
        // Clearing resets only the query and leaves scanStatus as it was.
        if (query.value.isNotEmpty()) IconButton(onClick = { query.value = "" }) { clearIcon() }
        // scanStatus is emptied before scanning is set, so no earlier message stays on screen
        // during a new scan.
        IconButton(onClick = { scanStatus.value = ""; scanning.value = true }) { scanIcon() }
    }
}

/*
 * Compose pieces for a stock voucher's confirmation step. They show the voucher's totals and a
 * preview of its journal entry, a sentence saying what posting will do, confirm and back buttons,
 * and a convert action. The confirm button and the convert action both run the voucher through
 * finalizedVoucher before calling their callbacks. Each of them first clears its own dialog flag
 * (confirm or converting).
 */
/**
 * Renders counts, the cost total and an optional sale and profit line. The caller computes
 * costTotal and saleTotal; this block only formats them.
 */
@Composable
private fun voucherTotalsBlock(v: StockVoucher, snapshot: NativeErpSnapshot, costTotal: Double, saleTotal: Double, isReceipt: Boolean) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The item count is the number of lines and the unit count is the sum of their quantities,
        // so lines of 3 and 5 show 2 items and 8 units.
        val qty = v.lines.sumOf { it.quantity }
        Text(
            "${v.lines.size} صنف • ${vNum(qty)} وحدة",
            color = purchaseInk.copy(.8f),
            fontSize = 12.5.sp
        )
        Text(
            pMoney(costTotal),
            color = purchaseInk,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold
        )
        // Expected profit is saleTotal minus costTotal, so a sale of 150 against a cost of 100
        // shows 50. It can be negative.
        if (v.showSalePrice && saleTotal > 0) {
            Text(
                "بسعر البيع ${pMoney(saleTotal)} • الربح المتوقع ${pMoney(saleTotal - costTotal)}",
                color = purchaseInk.copy(.85f),
                fontSize = 12.5.sp
            )
        }
        // The contra account depends on the accounting setup, the voucher kind and the reason.
        val contra = reasonAccount(
            snapshot.inventoryAccounting,
            v.kind,
            v.reason
        )
        val inventCode = snapshot.inventoryAccounting.account(AccountRole.INVENTORY).code
        // Journal entry preview, shown only under perpetual inventory and not for transfers
        if (v.kind != "Transfer" && costTotal > 0 && snapshot.inventoryAccounting.perpetual) {
            // A receipt debits inventory and credits the contra account. Every other non-transfer
            // kind reverses the two sides.
            Text(
                if (isReceipt)
                    "مدين المخزون $inventCode • دائن ${contra.name} ${contra.code}"
                else
                    "مدين ${contra.name} ${contra.code} • دائن المخزون $inventCode",
                color = purchaseInk.copy(.8f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Clears the converting flag before finalizing. Customer, supplier, payment mode and amount are
 * passed to onConvert unchanged.
 */
private fun voucherConvertAction(v: MutableState<StockVoucher>, byCode: Map<String, Product>, snapshot: NativeErpSnapshot, onConvert: (StockVoucher, Customer?, Supplier?, String, Double) -> Unit, converting: MutableState<Boolean>, sup: Supplier?, cust: Customer?, payMode: String, payAmt: Double) {
    converting.value = false
    val finalized = finalizedVoucher(v, byCode, snapshot)
    onConvert(finalized, cust, sup, payMode, payAmt)
}

@Composable
fun voucherPrimaryLabel(primaryText: String) {
    Text(primaryText)
}

@Composable
fun voucherStatusText(v: MutableState<StockVoucher>, needsApproval: Boolean, canApprove: Boolean) {
    Text(
        when {
            // This branch is checked first, so a draft the user cannot approve shows the approval
            // message whatever its kind.
            needsApproval && v.value.status == "مسودة" && !canApprove ->
                "يُرسل الإذن إلى المسؤول للموافقة، ولا يتغير الرصيد قبل ذلك."
            v.value.kind == "Receipt" ->
                "يُضاف ${vNum(v.value.quantity)} وحدة إلى «${v.value.warehouse}» ويُسجَّل قيد ${v.value.reasonInfo.title}."
            v.value.kind == "Issue" ->
                "يُصرف ${vNum(v.value.quantity)} وحدة من «${v.value.warehouse}» ويُسجَّل قيد ${v.value.reasonInfo.title}."
            // Only kinds other than Receipt and Issue reach this point, and twoStep splits them
            // into ship-then-receive or an immediate move.
            v.value.twoStep ->
                "تُشحن البضاعة من «${v.value.warehouse}»، وتصل إلى «${v.value.toWarehouse}» عند الاستلام."
            else ->
                "تُنقل ${vNum(v.value.quantity)} وحدة من «${v.value.warehouse}» إلى «${v.value.toWarehouse}» الآن."
        }
    )
}

@Composable
fun voucherPostButton(v: MutableState<StockVoucher>, needsApproval: Boolean, canApprove: Boolean, snapshot: NativeErpSnapshot, byCode: Map<String, Product>, onSave: (StockVoucher) -> Unit, onPost: (StockVoucher) -> Unit, userName: String, confirm: MutableState<Boolean>) {
    TextButton(
        onClick = {
            confirm.value = false
            // A draft that needs approval is saved as pending instead of being posted
            val needs = needsApproval && v.value.status == "مسودة" &&
                    !canApprove
            if (needs) onSave(
                finalizedVoucher(v, byCode, snapshot)
                    .copy(status = "بانتظار الموافقة")
            )
            else onPost(
                finalizedVoucher(v, byCode, snapshot)
                    .copy(approvedBy = if (needsApproval) userName else v.value.approvedBy)
            )
        }
    ) {
        Text("تأكيد الإذن المخزني")
    }
}

@Composable
fun voucherDismissButton(confirm: MutableState<Boolean>) {
    // Only closes the dialog and leaves the voucher untouched.
    TextButton(
        onClick = { confirm.value = false }
    ) {
        Text("رجوع")
    }
}

/*
 * Shows one stock voucher in a full-screen dialog with its header, details, line table and totals,
 * and offers the follow-up actions its kind and status allow. Some menu items call a caller
 * callback at once: copy and create-opposite. The others set a local boolean that opens a
 * confirmation dialog: convert, receive, bill and reverse. That dialog calls the matching callback
 * and clears its own flag. The gating flags are recomputed from the voucher on every
 * recomposition. The billing, conversion and reversal dialogs are emitted after the main Dialog,
 * while the receive dialog sits inside the scrolling column.
 */
/**
 * None of the callbacks carries the voucher, so the caller must already know which voucher is
 * shown. Conversion is offered only when a snapshot is passed, because both the menu gate and the
 * dialog need it.
 */
@Composable
private fun VoucherView(
    v: StockVoucher,
    canManage: Boolean,
    onClose: () -> Unit,
    onReceive: (Map<String, Double>) -> Unit,
    onReverse: () -> Unit,
    onBill: (billedDate: String, subtotal: Double, vatRate: Double, paidNow: Double) -> Unit,
    onCopy: () -> Unit,
    snapshot: NativeErpSnapshot? = null,
    onOpposite: () -> Unit = {},
    onConvert: (Customer, Supplier, note: String, ratio: Double) -> Unit = { _, _, _, _ -> },
) {
    val ctx = LocalContext.current
    // These dialog flags use remember without a key, so they keep their values if a different
    // voucher is passed while the pane stays composed; only the received map below is keyed by
    // voucher number.
    val menuOpen = remember { mutableStateOf(false) }
    val converting = remember { mutableStateOf(false) }
    // Only open vouchers that were neither converted, billed, reversed, cancelled nor in transit can be converted.
    val convertible = canManage && snapshot != null &&
        v.kind != "Transfer" && v.convertedTo.isBlank() && v.billedInvoiceNo.isBlank() &&
        v.status != "معكوس" && v.status != "ملغى" && v.status != "في الطريق"
    val receiving = remember { mutableStateOf(false) }
    val billing = remember { mutableStateOf(false) }
    // Only posted purchase receipts that have no invoice yet qualify. A Receipt with any other
    // reason never offers billing, and the menu item also requires canManage.
    val billable = v.kind == "Receipt" && v.reason == "purchase" &&
        v.status == "مرحّل" && v.billedInvoiceNo.isBlank()
    val reversing = remember { mutableStateOf(false) }
    // Editable received quantity per product code, reset when another voucher is shown.
    val received = remember(v.voucherNo) {
        mutableStateMapOf<String, String>().apply {
            v.lines.forEach { put(it.productCode, vNum(it.quantity).replace(",", "")) }
        }
    }
    // Turning off the platform default width lets the dialog fill the screen, and
    // safeDrawingPadding keeps the content clear of system bars and cutouts.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Hairline).safeDrawingPadding()
        ) {
            Surface(color = Surface) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null, tint = Ink) }
                    Text(
                        "${v.kind} • ${v.voucherNo}", fontFamily = CairoFontFamily, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, color = Ink, modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // On compact layouts the status chip is dropped to leave room for the title.
                    if (!LocalCompact.current) ErpChip(v.status)
                    // Non-managers still get the menu for Receipt and Issue because copy and
                    // opposite need no rights. A non-manager viewing a Transfer gets no menu
                    // button, since neither of those items applies to transfers.
                    if (canManage || v.kind == "Receipt" || v.kind == "Issue") {
                        Box {
                            IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, null, tint = Ink) }
                            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                                if (v.kind != "Transfer") DropdownMenuItem(
                                    text = { Text("نسخ السند (جديد)", fontFamily = CairoFontFamily) },
                                    leadingIcon = { Icon(Icons.Filled.ContentCopy, null, tint = Ink) },
                                    onClick = { menuOpen.value = false; onCopy() })
                                // The label names the opposite direction: a Receipt offers an
                                // issue and an Issue offers a receipt, and onOpposite decides what
                                // is actually created.
                                if (v.kind == "Receipt" || v.kind == "Issue") DropdownMenuItem(
                                    text = { Text(if (v.kind == "Receipt") "إنشاء صرف عكسي" else "إنشاء إذن إضافة عكسي", fontFamily = CairoFontFamily) },
                                    leadingIcon = { Icon(Icons.Filled.SwapHoriz, null, tint = Ink) },
                                    onClick = { menuOpen.value = false; onOpposite() })
                                // An Issue converts to a sales invoice and any other convertible
                                // kind to a purchase invoice; the click only opens
                                // VoucherConvertDialog.
                                if (convertible) DropdownMenuItem(
                                    text = { Text(if (v.kind == "Issue") "تحويل إلى فاتورة مبيعات" else "تحويل إلى فاتورة مشتريات", fontFamily = CairoFontFamily) },
                                    leadingIcon = { Icon(Icons.Filled.Receipt, null, tint = Ink) },
                                    onClick = { menuOpen.value = false; converting.value = true })
                                if (canManage) {
                                    // Receiving is offered only for transfers still in transit,
                                    // and it opens the per-product quantity dialog.
                                    if (v.kind == "Transfer" && v.status == "في الطريق") DropdownMenuItem(
                                        text = { Text("استلام / تأكيد الوصول", fontFamily = CairoFontFamily) },
                                        leadingIcon = { Icon(Icons.Filled.MoveToInbox, null, tint = Ink) },
                                        onClick = { menuOpen.value = false; receiving.value = true })
                                    if (billable) DropdownMenuItem(
                                        text = { Text("إصدار فاتورة من السند", fontFamily = CairoFontFamily) },
                                        leadingIcon = { Icon(Icons.Filled.Receipt, null, tint = Ink) },
                                        onClick = { menuOpen.value = false; billing.value = true })
                                    // Reversal is limited to posted and in-transit vouchers, so a
                                    // completed voucher never shows it, which matches the
                                    // read-only banner below.
                                    if (v.status == "مرحّل" || v.status == "في الطريق") DropdownMenuItem(
                                        text = { Text("عكس السند", color = Crimson, fontFamily = CairoFontFamily) },
                                        leadingIcon = { Icon(Icons.Filled.Undo, null, tint = Crimson) },
                                        onClick = { menuOpen.value = false; reversing.value = true })
                                }
                            }
                        }
                    }
                }
            }
            HorizontalDivider(color = Hairline)
            if (v.status == "مكتمل") ReadBanner(
                "✓ تم الاستلام — هذا السند للقراءة فقط، ولا يمكن تعديله أو عكسه.", CompleteGreenStrong
            )
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ErpFieldBox("التاريخ: ${v.date}", Modifier.weight(1f))
                    // The location field depends on kind: an Issue shows its branch, a Transfer
                    // shows source and destination warehouses, and any other kind shows the branch
                    // under a warehouse label.
                    when (v.kind) {
                        "Issue" -> ErpFieldBox("الفرع: ${v.branch}", Modifier.weight(1f))
                        "Transfer" -> ErpFieldBox("من: ${v.fromWarehouse} › ${v.toWarehouse}", Modifier.weight(1f))
                        else -> ErpFieldBox("المخزن: ${v.branch}", Modifier.weight(1f))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The partner is labelled customer for an Issue and supplier for other kinds.
                    // A Transfer has no partner box, so the via box takes the whole row.
                    if (v.kind == "Issue") ErpFieldBox("العميل: ${v.partner}", Modifier.weight(1f))
                    else if (v.kind != "Transfer") ErpFieldBox("المورد: ${v.partner}", Modifier.weight(1f))
                    ErpFieldBox("عبر: ${v.via}", Modifier.weight(1f))
                }
                // The billed amount is appended only when positive, so an invoice number with a
                // zero amount shows alone.
                if (v.billedInvoiceNo.isNotBlank()) ErpFieldBox(
                    "مفوتر في فاتورة: ${v.billedInvoiceNo}" +
                        if (v.billedAmount > 0) " (${vNum(v.billedAmount)} ر.س)" else "",
                    Modifier.fillMaxWidth()
                )
                // The ratio is stored as a fraction and shown as a truncated percent: 0.755
                // becomes 75.
                if (v.convertedTo.isNotBlank()) ErpFieldBox(
                    "محوّل إلى: ${v.convertedTo}" +
                        if (v.convertRatio > 0) " بنسبة ${(v.convertRatio * 100).toInt()}٪" else "",
                    Modifier.fillMaxWidth()
                )
                if (v.note.isNotBlank()) ErpFieldBox("البيان: ${v.note}", Modifier.fillMaxWidth())
                Row(
                    Modifier.fillMaxWidth().background(TableHeaderOnCard, ErpShapes.small).border(1.5.dp, Hairline, ErpShapes.small)
                        .padding(horizontal = 6.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each header's weight is read by index from a parallel list that must match
                    // the weights used in the data rows. A header added without a weight throws
                    // IndexOutOfBoundsException.
                    listOf("#", "الكود", "البيان", "الكمية", "عبوة/كرتون", "طبلية") .forEachIndexed { idx, h ->
                        Text(h, fontFamily = CairoFontFamily, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Ink, textAlign = TextAlign.Center,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(listOf(0.5f, 1.1f, 2.0f, 1.1f, 1.4f, 1.1f)[idx]))
                    }
                }
                Column(Modifier.clip(ErpShapes.small).border(1.5.dp, Hairline, ErpShapes.small)) {
                    v.lines.forEachIndexed { i, l ->
                        val pack = vPack(l.productCode, l.unit)
                        // Even-indexed rows use Surface and odd-indexed rows use RowAlt, giving
                        // alternating stripes.
                        Row(Modifier.fillMaxWidth().background(if (i % 2 == 0) Surface else RowAlt).padding(horizontal = 6.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("${i + 1}", fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(0.5f))
                            Text(l.productCode, fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.1f))
                            Text(l.productName, fontFamily = CairoFontFamily, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(2.0f))
                            Text("${vNum(l.quantity)} ${l.unit}", fontFamily = CairoFontFamily, fontSize = 13.sp, color = AccentOn, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.1f))
                            Text(vCrt(l.quantity, pack), fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.4f))
                            Text(vPlt(l.quantity, pack), fontFamily = CairoFontFamily, fontSize = 13.sp, color = InkSoft, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.1f))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ErpFieldBox("الكمية الإجمالية: ${vNum(v.totalQty)}", Modifier.weight(1f))
                    // The value box is hidden on compact layouts and whenever the total is zero or
                    // negative.
                    if (!LocalCompact.current && v.total > 0) ErpFieldBox("القيمة: ${vNum(v.total)} ر.س", Modifier.weight(1f))
                }
                // On confirm, each field is parsed with commas removed, unreadable text counts as
                // 0.0, and non-positive entries are dropped. So {"A":"12","B":"x","C":"0"} sends
                // {"A":12.0}. The dialog flag is cleared before onReceive runs.
                if (receiving.value) {
                    AlertDialog(
                        onDismissRequest = { receiving.value = false },
                        confirmButton = { OutlinedButton(onClick = { receiving.value = false; onReceive(received.mapValues { it.value.replace(",", "").toDoubleOrNull() ?: 0.0 }.filterValues { q -> q > 0.0 }) }) { Text("أكّد الاستلام", fontFamily = CairoFontFamily, color = CompleteGreenStrong) } },
                        dismissButton = { OutlinedButton(onClick = { receiving.value = false }) { Text("إلغاء", fontFamily = CairoFontFamily) } },
                        title = { Text("استلام التحويل", fontFamily = CairoFontFamily, color = Ink, fontWeight = FontWeight.Bold) },
                        text = {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("أدخل الكمية الفعلية المستلمة لكل صنف (يُخصم من «في الطريق» ويُضاف إلى المستلمة ويُسجَّل العجز/الفرق):", fontFamily = CairoFontFamily, fontSize = 12.sp, color = InkSoft)
                                // Each field reads and writes the received map under the line's
                                // product code. The label falls back to the code when the name is
                                // blank.
                                v.lines.forEach { l ->
                                    ErpField(
                                        l.productName.ifBlank { l.productCode }, received[l.productCode] ?: "",
                                        { received[l.productCode] = it }, Modifier.fillMaxWidth(),
                                        capitalization = KeyboardCapitalization.Words, keyboardType = KeyboardType.Decimal, singleLine = true
                                    )
                                }
                            }
                        }
                    )
                }
            }
        }
    }
    // Issues a purchase invoice from the voucher; VAT is derived from the subtotal and rate.
    if (billing.value) {
        // These states live only while billing is true, so closing the sheet discards edits.
        // Reopening it restores an empty date, the voucher total as subtotal and a rate of 15.
        val billedDate = remember { mutableStateOf("") }
        // Locale.US gives a dot decimal point and no grouping whatever the device locale: a total
        // of 1234.5 is prefilled as "1234.50".
        val subtotal = remember { mutableStateOf(String.format(java.util.Locale.US, "%.2f", v.total)) }
        val vatRate = remember { mutableStateOf("15") }
        val paidNow = remember { mutableStateOf("") }
        // Subtotal and VAT are recomputed on every keystroke, and unparsable input counts as zero.
        // For example, a subtotal of 200 at rate 15 gives 30 VAT and a total of 230.
        val sub = vParse(subtotal.value) ?: 0.0
        val vat = sub * ((vParse(vatRate.value) ?: 0.0) / 100.0)
        // onBill receives the subtotal and rate rather than the computed VAT, the trimmed date
        // (empty when left blank, which the label calls automatic) and the paid amount (0.0 when
        // blank).
        ErpSheetDialog(
            onDismiss = { billing.value = false },
            confirmButton = {
                OutlinedButton(onClick = { onBill(billedDate.value.trim(), sub, vParse(vatRate.value) ?: 0.0, vParse(paidNow.value) ?: 0.0); billing.value = false }) {
                    Text("إصدار الفاتورة", fontFamily = CairoFontFamily)
                }
            },
            dismissButton = { OutlinedButton(onClick = { billing.value = false }) { Text("إلغاء", fontFamily = CairoFontFamily) } },
            title = { Text("إصدار فاتورة من سند ${v.voucherNo}", fontFamily = CairoFontFamily, color = Ink, fontWeight = FontWeight.Bold) },
        ) {
            ErpField("تاريخ الفاتورة (تلقائي = الآن)", billedDate.value, { billedDate.value = it }, Modifier.fillMaxWidth())
            ErpField("المجموع قبل الضريبة", subtotal.value, { subtotal.value = it }, Modifier.fillMaxWidth())
            ErpField("نسبة الضريبة %", vatRate.value, { vatRate.value = it }, Modifier.fillMaxWidth())
            // This field only displays the derived VAT; its change handler ignores input, and it
            // is marked read-only.
            ErpField("يضاف: الضريبة (تُحسب تلقائياً)", String.format(java.util.Locale.US, "%.2f", vat), {}, Modifier.fillMaxWidth(), readOnly = true)
            Text("الإجمالي: ${vNum(sub + vat)} ر.س", fontFamily = CairoFontFamily, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink)
            ErpField("مبلغ مُسدَّد الآن (يُنشئ سند سداد)", paidNow.value, { paidNow.value = it }, Modifier.fillMaxWidth(), capitalization = KeyboardCapitalization.Words, keyboardType = KeyboardType.Decimal, singleLine = true)
        }
    }
    // Snapshot is tested again because convertible's null check does not smart-cast here.
    if (converting.value && snapshot != null) {
        // The wrapper forwards to onConvert and then closes the dialog. It is remembered with
        // onConvert as key, so a new callback from the caller replaces the wrapper.
        VoucherConvertDialog(v, snapshot, onDismiss = { converting.value = false }, onConvert = remember(onConvert) { { c, s, n, r -> onConvert(c, s, n, r); converting.value = false } })
    }
    // Confirming clears the flag before calling onReverse, so the dialog is gone even if the
    // reversal changes the voucher being shown.
    if (reversing.value) {
        AlertDialog(
            onDismissRequest = { reversing.value = false },
            confirmButton = { OutlinedButton(onClick = { reversing.value = false; onReverse() }) { Text("عكس السند", fontFamily = CairoFontFamily, color = Crimson) } },
            dismissButton = { OutlinedButton(onClick = { reversing.value = false }) { Text("تراجع", fontFamily = CairoFontFamily) } },
            title = { Text("عكس سند رقم ${v.voucherNo}؟", fontFamily = CairoFontFamily, color = Crimson, fontWeight = FontWeight.Bold) },
            text = { Text("سيُنشأ سند عكسي بنفس الأصناف ويُعدّل المخزون، وتُحذف فاتورة المفوتر منه.", fontFamily = CairoFontFamily, fontSize = 13.sp, color = Ink) }
        )
    }
}

/*
 * Builds a shareable report for a stock voucher and hands it to the report-sharing launcher. The
 * small helpers above it only read or set the value of a MutableState<Boolean>. shareVoucher
 * derives two visibility flags from the voucher lines, then uses them to build KPIs, table
 * columns, rows, a footer and chips into one PelbevexReport. Optional columns and optional row cells
 * are switched by the same flags so that every row stays as wide as the header.
 */
// Read/write accessors for the voucher view's boolean UI states.
private fun readMenuOpen(s: MutableState<Boolean>) = s.value
private fun writeMenuOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readConverting(s: MutableState<Boolean>) = s.value
private fun writeConverting(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeReceiving(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Unlike the other helpers, this reader is internal, so code elsewhere in the module can call it.
 */
internal fun readReceiving(s: MutableState<Boolean>) = s.value
private fun readBilling(s: MutableState<Boolean>) = s.value
private fun writeBilling(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readReversing(s: MutableState<Boolean>) = s.value
private fun writeReversing(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** يبني تقرير السند المخزني ويطلق مشاركته. */
private fun shareVoucher(v: StockVoucher, context: android.content.Context) {
    // The sale column shows only when the voucher asks for it and at least one line has a positive
    // sale price, so all-zero prices hide it.
    val showSale = v.showSalePrice && v.lines.any { it.salePrice > 0 }
    // A location column appears as soon as any line has a non-blank lot, expiry or bin.
    val showLoc = v.lines.any { !it.lot.isNullOrBlank() || !it.expiry.isNullOrBlank() || !it.bin.isNullOrBlank() }
    val subtitle = listOf(
        v.reasonInfo.title,
        if (v.kind == "Transfer") "${v.warehouse} ← ${v.toWarehouse}" else v.warehouse,
    ).joinToString(" • ")

    // filterNotNull drops the sale KPI when it is hidden, which leaves two KPIs instead of three.
    val kpis = listOf(
        ReportKpi("عدد الأصناف", v.lines.size.toString()),
        ReportKpi("الإجمالي بالتكلفة", pMoney(v.total), ReportTone.Accent),
        if (showSale) ReportKpi("الإجمالي بسعر البيع", pMoney(v.saleTotal)) else null,
    ).filterNotNull()

    // The order here must match the cell order in each row below. The optional columns come last,
    // under the same flags.
    val cols = listOf(
        ReportColumn("الصنف", 2.6f),
        ReportColumn("الرمز", 1.1f),
        ReportColumn("الكمية", 0.9f, ReportAlign.Number),
        ReportColumn("الوحدة", 0.7f, ReportAlign.Center),
        ReportColumn("التكلفة", 1.0f, ReportAlign.Number),
        ReportColumn("الإجمالي", 1.1f, ReportAlign.Number),
        if (showSale) ReportColumn("سعر البيع", 1.0f, ReportAlign.Number) else null,
        if (showLoc) ReportColumn("التشغيلة / الانتهاء / الموقع", 1.6f) else null,
    ).filterNotNull()

    // listOfNotNull keeps each row at six cells plus any optional ones. The location cell joins
    // the non-blank values with " • ", or shows "—" when all are blank.
    val rows = v.lines.map { l ->
        ReportRow(listOfNotNull(
            l.productName,
            l.productCode,
            vNum(l.quantity),
            l.unit,
            pMoney(l.unitCost),
            pMoney(l.total),
            if (showSale) pMoney(l.salePrice) else null,
            if (showLoc) listOf(l.lot, l.expiry, l.bin).filter { it.isNotBlank() }
                .joinToString(" • ").ifBlank { "—" } else null,
        ))
    } + ReportRow(listOfNotNull("الإجمالي", "", "", "", "",
        pMoney(v.total), if (showSale) pMoney(v.saleTotal) else null, if (showLoc) "" else null),
        RowStyle.Total)

    // The footer stays empty unless createdBy is non-blank. The approver is added only when
    // present.
    val footer = listOfNotNull(v.createdBy?.ifBlank { null }?.let {
        "أعدّه: $it" + (if (v.approvedBy.isNullOrBlank()) "" else " • اعتمده: ${v.approvedBy}")
    })

    // Only the first ten characters of the date are shown. The status chip always appears. The
    // partner and reference chips appear only when non-blank.
    launchShareReport(context, PelbevexReport(
        title = "${v.title} ${v.voucherNo}",
        subtitle = subtitle,
        dateLabel = v.date.take(10),
        kpis = kpis,
        sections = listOf(ReportSection.Table("الأصناف", cols, rows)),
        footer = footer,
        modulePrefix = "STV",
        chips = listOfNotNull("الحالة: ${v.status}", v.partner?.ifBlank { null }?.let { "${partnerLabel(v.kind, v.reason)}: $it" }, v.externalRef?.ifBlank { null }?.let { "المرجع: $it" }),
    ))
}

/*
 * Builds the top bar of a stock voucher view. The bar is titled, prints and shares the voucher,
 * and, for users who may manage it, opens an overflow menu of follow-up actions. The menu's open
 * flag and the convert flag are MutableState objects owned by the caller and passed down, so these
 * functions only flip their values and the caller reacts to the change. Every menu item closes the
 * menu before it acts.
 */
// Purchase bar of the voucher view, its action buttons and menu items, and small helpers
// that read and write the voucher's text and flag state.
@Composable
private fun PurchaseBar(
    v: StockVoucher, onClose: () -> Unit, snapshot: NativeErpSnapshot,
    context: Context, canManage: Boolean, menuOpen: MutableState<Boolean>,
    convertible: Boolean, onOpposite: () -> Unit, onCopy: () -> Unit,
    converting: MutableState<Boolean>,
) {
    // The title joins the voucher title and number with one space, so title "T" and number "12"
    // give "T 12".
    PurchasePageBar(title = "${v.title} ${v.voucherNo}", onClose = onClose) {
        BarActions(snapshot, v, context, canManage, menuOpen, convertible, onOpposite, onCopy, converting)
    }
}

@Composable
private fun RowScope.BarActions(
    snapshot: NativeErpSnapshot, v: StockVoucher, context: Context,
    canManage: Boolean, menuOpen: MutableState<Boolean>, convertible: Boolean,
    onOpposite: () -> Unit, onCopy: () -> Unit, converting: MutableState<Boolean>,
) {
    // The print button gets the company from TemplatePrintButton and only then builds the print
    // document from the voucher.
    TemplatePrintButton(snapshot, printType(v)) { company -> v.toPrintDoc(company) }
    IconButton(onClick = { share(v, context) }) { Icon(Icons.Default.Share, null) }
    // Without manage rights, only print and share show and no menu is built at all.
    if (canManage) {
        Box {
            IconButton(onClick = { setMenuOpen(menuOpen, true) }) { Icon(Icons.Default.MoreVert, null) }
            // The menu shows whenever menuOpen holds true, and tapping outside it sets the flag
            // back to false through onDismissRequest.
            DropdownMenu(expanded = isMenuOpen(menuOpen), onDismissRequest = { setMenuOpen(menuOpen, false) }) {
                MenuItems(convertible, v, onOpposite, onCopy, menuOpen, converting)
            }
        }
    }
}

@Composable
private fun ColumnScope.MenuItems(
    convertible: Boolean, v: StockVoucher, onOpposite: () -> Unit,
    onCopy: () -> Unit, menuOpen: MutableState<Boolean>, converting: MutableState<Boolean>,
) {
    // Conversion does not run here: the item only sets converting to true, which the caller
    // holding that state must act on.
    if (convertible) DropdownMenuItem(text = { Text(invoiceTitle(v.kind)) },
        onClick = { setMenuOpen(menuOpen, false); setConverting(converting, true) },
        leadingIcon = { Icon(Icons.Default.Receipt, null) })
    // The opposite-voucher item is hidden when the status equals this literal exactly, while the
    // copy item below always shows.
    if (v.status != "ملغى") DropdownMenuItem(text = { Text(oppositeTitle(v.kind)) },
        onClick = { setMenuOpen(menuOpen, false); onOpposite() },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Undo, null) })
    DropdownMenuItem(text = { Text("نقل لمستند آخر") },
        onClick = { setMenuOpen(menuOpen, false); onCopy() },
        leadingIcon = { Icon(Icons.Default.ContentCopy, null) })
}

// Closes the receive dialog before handing the entered quantities on.
private fun <K, V> receive(onReceive: (Map<K, V>) -> Unit, map: Map<K, V>, receiving: MutableState<Boolean>) {
    // The receiving flag is cleared before the callback, so the dialog state is already closed
    // when the map is handed on.
    setReceiving(receiving, false)
    onReceive(map)
}

/**
 * Each getter and setter pair only reads or assigns .value, and an assignment makes Compose
 * recompose whatever reads that state.
 */
private fun getNo(no: MutableState<String>): String = no.value

private fun setNo(no: MutableState<String>, value: String) {
    no.value = value
}

private fun getSubtotal(subtotal: MutableState<String>): String = subtotal.value

private fun setSubtotal(subtotal: MutableState<String>, value: String) {
    subtotal.value = value
}

private fun getVatRate(vatRate: MutableState<String>): String = vatRate.value

private fun setVatRate(vatRate: MutableState<String>, value: String) {
    vatRate.value = value
}

private fun getPaid(paid: MutableState<String>): String = paid.value

private fun setPaid(paid: MutableState<String>, value: String) {
    paid.value = value
}

/**
 * The label puts the voucher number at the end of a fixed text and calls the same material3 Text
 * by its full name.
 */
@Composable
private fun SupplierInvoiceLabel(v: StockVoucher) =
    androidx.compose.material3.Text("فاتورة المورد على ${v.voucherNo}")

/*
 * Renders the editable body of a stock voucher view. It shows a read-only line with the voucher's
 * received value, then text fields for the supplier invoice number, pre-tax amount, VAT rate and
 * paid amount, followed by the total and a price-difference notice. The caller owns every
 * MutableState and passes sub and vat already parsed. Edits here only rewrite the strings, and the
 * figures shown follow on the next recomposition once the caller recomputes them.
 */
// Body of the voucher view: the number, subtotal, VAT rate and paid fields of a stock voucher,
// and the resulting total.
@Composable
private fun voucherViewContent(
    v: StockVoucher,
    sub: Double, vat: Double,
    noState: MutableState<String>,
    subtotalState: MutableState<String>, vatRateState: MutableState<String>, paidState: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Shows v.total as the received value, and appends the partner name after a bullet only
        // when it is not blank.
        Text(
            "قيمة الاستلام ${pMoney(v.total)}${if (v.partner.isNotBlank()) " • ${v.partner}" else ""}",
            color = getPurchaseMuted(), fontSize = 12.5.sp,
        )
        OutlinedTextField(
            value = noState.value,
            onValueChange = { noState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("رقم فاتورة المورد") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = subtotalState.value,
                onValueChange = { subtotalState.value = it.filter { c -> c.isDigit() || c == '.' || c == '٫' } },
                modifier = Modifier.weight(1.4f),
                label = { Text("المبلغ قبل الضريبة") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // This field has weight 1 against the subtotal's 1.4, so it is the narrower of the
            // two. Unlike the amount fields, it accepts only digits and '.', not '٫'.
            OutlinedTextField(
                value = vatRateState.value,
                onValueChange = { vatRateState.value = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.weight(1f),
                label = { Text("الضريبة %") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
        }
        // Uses the same character filter as the pre-tax amount field.
        OutlinedTextField(
            value = paidState.value,
            onValueChange = { paidState.value = it.filter { c -> c.isDigit() || c == '.' || c == '٫' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("المدفوع") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // The total is sub + vat as passed in, not derived from the text fields above.
        Text(
            "الإجمالي ${pMoney(sub + vat)}",
            color = getPurchaseInk(), fontWeight = FontWeight.Bold,
        )
        // Price-difference preview
        val d = sub - v.total
        // The 0.004 tolerance ignores tiny rounding gaps. For example, sub 100.00 against a total
        // of 99.99 gives d = 0.01 and shows the notice, while d = 0.003 does not. d is positive
        // when the invoice amount exceeds the received value.
        if (abs(d) > 0.004) {
            Text(
                "فرق السعر عن الاستلام ${pMoney(d)} يُقيَّد في «فروقات أسعار الشراء».",
                color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
            )
        }
        // This note is always shown, whatever the difference.
        Text(
            "يُقفل «مستلم غير مفوتر» ويُسجَّل المبلغ على المورد، دون إضافة كمية للمخزون مرة أخرى.",
            color = getPurchaseMuted(), fontSize = 11.5.sp,
        )
    }
}

/*
 * Builds a dialog that converts a stock voucher into a sale for "Issue" vouchers or into a
 * purchase otherwise. The dialog preselects the customer or supplier whose name or code matches
 * the voucher's partner. It creates four pieces of remembered state (customer, supplier, payment
 * method and paid amount) once per dialog and hands them to the confirm button and the body. Those
 * read and write the state through small getter and setter helpers.
 */
@Composable
private fun VSwitch(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take the remaining width, so the switch sits at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = getPurchaseInk(), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(hint, color = getPurchaseMuted(), fontSize = 11.5.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = getPurchaseInk()))
    }
}

@Composable
private fun VoucherConvertDialog(
    v: StockVoucher,
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onConfirm: (Customer?, Supplier?, String, Double) -> Unit
) {
    // Only the exact kind "Issue" counts as a sale; any other kind takes the purchase path.
    val sale = v.kind == "Issue"
    val customers = snapshot.customers
    val suppliers = snapshot.suppliers
    // Preselect the partner whose display name or code matches the voucher's partner.
    val customer = remember { mutableStateOf(customers.firstOrNull { !v.partner.isBlank() && (customerDisplayName(it).equals(v.partner, true) || it.code.equals(v.partner, true)) }) }
    // A blank partner preselects no one, case is ignored, and the first match wins when several
    // suppliers match.
    val supplier = remember { mutableStateOf(suppliers.firstOrNull { !v.partner.isBlank() && (supplierDisplayName(it).equals(v.partner, true) || it.code.equals(v.partner, true)) }) }
    val paymentMethod = remember { mutableStateOf("نقدي") }
    val paidAmount = remember { mutableStateOf("") }
    // A sale's amount is rebuilt from sale prices, for example 3 × 2.5 + 1 × 4 = 11.5; a purchase
    // uses the stored total, and a voucher with no lines gives 0.
    val amount = if (sale) v.lines.sumOf { it.quantity * it.salePrice } else v.total
    // This is true only for sales, when any line has a zero or negative sale price.
    val missingPrice = sale && v.lines.any { it.salePrice <= 0.0 }
    ErpSheetDialog(onDismiss, confirmButton = { ConvertConfirmButton(voucher = v, sale = sale, onConfirm = onConfirm, supplierState = supplier, customerState = customer, methodState = paymentMethod, paidState = paidAmount) }, dismissButton = { ConvertDismissButton(onDismiss = onDismiss) }, title = { ConvertDialogTitle(voucher = v) }, text = { ConvertDialogBody(voucher = v, sale = sale, customers = customers, amount = amount, missingPrice = missingPrice, suppliers = suppliers, customerState = customer, methodState = paymentMethod, supplierState = supplier, paidState = paidAmount) })
}

/**
 * The name falls back from Arabic to English to the code, so a blank Arabic name and English
 * "North" gives "North".
 */
private fun customerDisplayName(c: Customer): String = c.arabicName.ifBlank { c.englishName }.ifBlank { c.code }
private fun supplierDisplayName(s: Supplier): String = s.arabicName.ifBlank { s.englishName }.ifBlank { s.code }

private fun selectedCustomer(customerState: MutableState<Customer?>): Customer? {
    return customerState.value
}

/**
 * Passing null clears the selection.
 */
private fun setSelectedCustomer(customerState: MutableState<Customer?>, customer: Customer?) {
    customerState.value = customer
}

private fun selectedSupplier(supplierState: MutableState<Supplier?>): Supplier? {
    return supplierState.value
}

private fun setSelectedSupplier(supplierState: MutableState<Supplier?>, supplier: Supplier?) {
    supplierState.value = supplier
}

/*
 * Each accessor reads or writes the value of a MutableState<String> that the caller owns, so none
 * of them holds state; the title composable passes the voucher's kind to invoiceTitle and shows
 * the result as text.
 */
// Helpers for the voucher convert dialog: state accessors for its text fields and the title showing the invoice kind.

private fun methodValue(methodState: MutableState<String>) = methodState.value
/**
 * Assigning the value makes Compose recompose whatever reads this state.
 */
private fun setMethodValue(methodState: MutableState<String>, value: String) {
    methodState.value = value
}

private fun paidValue(paidState: MutableState<String>) = paidState.value
private fun setPaidValue(paidState: MutableState<String>, value: String) {
    paidState.value = value
}

/**
 * Emits a single Text, so it can only be called from composable content.
 */
@Composable
private fun voucherConvertTitle(v: StockVoucher) {
    Text(invoiceTitle(v.kind))
}

/*
 * Renders the body of the dialog that turns a stock voucher into an invoice. It only reads the
 * voucher, the precomputed amount and the missing-price flag. It writes the user's choices into
 * four MutableState holders that the caller creates and keeps. The sale flag picks the branch:
 * customer and payment method for a sale, or supplier and paid amount for a purchase. Both
 * branches show the pre-tax amount, and a closing note follows that depends on the voucher's
 * posting status.
 */
// محتوى نافذة تحويل الإذن إلى فاتورة: ملخص الإذن، ثم العميل وطريقة الدفع للبيع
// أو المورد والمدفوع للشراء، ثم ملاحظة حسب حالة ترحيل الإذن.
@Composable
private fun VoucherConvertDialogContent(
    v: StockVoucher,
    sale: Boolean,
    customers: List<Customer>,
    amount: Double,
    missingPrice: Boolean,
    suppliers: List<Supplier>,
    customerDelegate: MutableState<Customer?>,
    methodDelegate: MutableState<String>,
    supplierDelegate: MutableState<Supplier?>,
    paidDelegate: MutableState<String>,
) {
    // Property delegation sends every assignment back to the caller's MutableState, so the choices
    // outlive this composable and trigger recomposition.
    var customer by customerDelegate
    var method by methodDelegate
    var supplier by supplierDelegate
    var paid by paidDelegate
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.verticalScrollCompat(),
    ) {
        // The summary counts distinct lines with lines.size, while quantity is the voucher's total
        // units.
        Text("${v.title} ${v.voucherNo} • ${v.lines.size} صنف • ${vNum(v.quantity)} وحدة",
            color = purchaseMuted, fontSize = 12.5.sp)
        if (sale) {
            // The cash-customer label comes first in the options and matches no customer name, so
            // choosing it sets customer to null. If two customers share a name, firstOrNull picks
            // the first one listed.
            PurchasePicker("العميل", customer?.let { cName(it) } ?: "عميل نقدي", listOf("عميل نقدي") + customers.map { cName(it) },
                { n -> customer = customers.firstOrNull { cName(it) == n } }, Modifier.fillMaxWidth(), purchasePage)
            Text("طريقة الدفع", color = purchaseMuted, fontSize = 12.sp)
            // The chosen chip's label text itself is stored as the payment method.
            PurchaseChips(listOf("نقدي", "بطاقة", "تحويل بنكي"), method, { method = it })
            Text("قيمة الفاتورة قبل الضريبة ${pMoney(amount)} (بسعر البيع في الإذن)", color = purchaseInk, fontWeight = FontWeight.Bold)
            // This note appears only in the sale branch, because the sale amount depends on
            // selling prices.
            if (missingPrice) Text("صنف بلا سعر بيع في الإذن؛ يُؤخذ سعره من بطاقة الصنف.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        } else {
            // بلا موردين تظهر رسالة بدل منتقي المورد.
            if (suppliers.isEmpty()) {
                Text("لا يوجد موردون. أضف المورد أولًا من صفحة الموردين.",
                    color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp)
            } else {
                // A null supplier shows the placeholder label. Duplicate names resolve to the
                // first matching supplier.
                PurchasePicker("المورد", supplier?.let { sName(it) } ?: "اختر المورد",
                    suppliers.map { sName(it) },
                    { n -> supplier = suppliers.firstOrNull { sName(it) == n } }, Modifier.fillMaxWidth(), purchasePage)
            }
            // يُقبل في المدفوع الأرقام والفاصلة العشرية فقط، بحد أقصى 12 خانة.
            OutlinedTextField(value = paid, onValueChange = { t -> paid = t.filter { it.isDigit() || it == '.' || it == '\u066B' }.take(12) },
                label = { Text("المبلغ المدفوع") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(12.dp))
            // The purchase branch shows the same amount value as the sale branch, and only its
            // caption differs.
            Text("قيمة الفاتورة قبل الضريبة ${pMoney(amount)} (بتكلفة الإذن)", color = purchaseInk, fontWeight = FontWeight.Bold)
        }
        // The status must equal this exact string. Any other value, including an empty one, shows
        // the not-posted note.
        Text(if (v.status == "مرحّل")
            "الإذن مرحّل: يُعكس أولًا ثم تُسجَّل الفاتورة، فتتحرك الكمية مرة واحدة فقط ويُسجَّل قيد الفاتورة مكان قيد الإذن."
        else "الإذن غير مرحّل: يُلغى وتحل الفاتورة محله وتحرّك المخزون.",
            color = purchaseMuted, fontSize = 11.5.sp)
    }
}

/*
 * Two Compose dialogs bridge stock vouchers and invoices. The convert dialog totals a voucher's
 * lines, lets the user pick a party, a payment method and a paid amount, then passes them to
 * onConfirm. The import dialog builds importable documents from the snapshot's sales or purchase
 * invoices, filters them by a text query, and hands the chosen one to onPick. All choices live in
 * remembered Compose state. Picker dialogs appear only while their flag is set, and they clear
 * that flag when they close.
 */
@Composable
private fun VoucherConvertDialog(
    kind: String,
    v: StockVoucher,
    suppliers: List<Supplier>,
    customers: List<Customer>,
    onDismiss: () -> Unit,
    onConfirm: (Customer?, Supplier?, String, Double) -> Unit,
) {
    // Only the issue kind is treated as a sale. Every other kind is a purchase, which decides
    // which party picker opens and when confirm is enabled.
    val sale = kind == VOUCHER_ISSUE
    // The first entry is the starting payment method. The same list feeds the method picker.
    val methods = remember { listOf("كاش", "شبكة", "أجل", "حوالة") }
    // Both parties are always passed to onConfirm, but only one picker can open for a given kind,
    // so the other party stays null.
    var supplier by remember { mutableStateOf<Supplier?>(null) }
    var customer by remember { mutableStateOf<Customer?>(null) }
    var method by remember { mutableStateOf(methods[0]) }
    var paid by remember { mutableStateOf("") }
    // Each flag shows one SearchPickerDialog. It is set by a button and cleared by that picker's
    // select or dismiss callback.
    var sPick by remember { mutableStateOf(false) }
    var cPick by remember { mutableStateOf(false) }
    var mPick by remember { mutableStateOf(false) }
    // Sums quantity times unit price over all lines, each converted through num first. For
    // example, lines of 3 × 2.5 and 1 × 10 give 17.5. An empty voucher totals 0 and also disables
    // confirm.
    val total = v.lines.sumOf { num(it.quantity) * num(it.unitPrice) }
    val partyLabel = if (sale) "العميل" else "المورد"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // A purchase needs a supplier; an empty paid field counts as 0.
            TextButton(
                onClick = { onConfirm(customer, supplier, method, vParse(paid) ?: 0.0) },
                enabled = v.lines.isNotEmpty() && (sale || supplier != null),
            ) { Text("تحويل") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("تحويل ${if (sale) "إذن صرف" else "إذن استلام"} إلى فاتورة") },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A sale opens the customer picker and a purchase opens the supplier picker.
                OutlinedButton(onClick = { if (sale) cPick = true else sPick = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "$partyLabel: "
                                + (if (sale) customer?.displayName else supplier?.displayName
                            ?: "اختر…"),
                    )
                }
                OutlinedButton(onClick = { mPick = true }, modifier = Modifier.fillMaxWidth()) { Text("الدفع: $method") }
                // The field keeps raw text. It is only parsed with vParse when confirm is pressed.
                OutlinedTextField(
                    value = paid, onValueChange = { paid = it }, singleLine = true,
                    label = { Text("المدفوع الآن (فارغ = الإجمالي)") }, modifier = Modifier.fillMaxWidth(),
                )
                Text("عدد الأصناف: ${v.lines.size}", style = MaterialTheme.typography.bodySmall)
                Text("إجمالي الفاتورة: ${vFmt(total)}", fontWeight = FontWeight.SemiBold)
                Text(
                    if (sale) "سيتم خصم المخزون وإنشاء فاتورة مبيعات مرتبطة." else "سيتم إضافة المخزون وإنشاء فاتورة مشتريات مرتبطة.",
                    style = MaterialTheme.typography.bodySmall, color = Color.Gray,
                )
            }
        },
    )
    // The pickers are drawn after the AlertDialog. Picking stores the value and closes the picker,
    // while dismissing only closes it.
    if (sPick) SearchPickerDialog("المورد", suppliers, { it.displayName }, { supplier = it; sPick = false }, { sPick = false })
    if (cPick) SearchPickerDialog("العميل", customers, { it.displayName }, { customer = it; cPick = false }, { cPick = false })
    if (mPick) SearchPickerDialog("طريقة الدفع", methods, { it }, { method = it; mPick = false }, { mPick = false })
}

/**
 * This wraps verticalScroll with a remembered scroll state, so it can only be called during
 * composition.
 */
@Composable
private fun Modifier.verticalScrollCompat(): Modifier = verticalScroll(rememberScrollState())

// ===================================================================================
// استيراد فاتورة (مبيعات/مشتريات) كإذن.
// ===================================================================================
/** وثيقة قابلة للاستيراد: الرقم، التاريخ، الجهة، هل هي مبيعات، الإجمالي، والأسطر (رمز الصنف، الكمية، السعر). */
private data class ImportableDoc(
    val number: String,
    val date: String,
    val party: String,
    val units: Boolean,
    val total: Double,
    val lines: List<Triple<String, Double, Double>>,
)

/**
 * The invoice source defaults from the voucher kind, and the list content is built by
 * voucherImportList.
 */
@Composable
private fun VoucherImportDialog(
    kind: String,
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onPick: (ImportableDoc) -> Unit,
) {
    // The state holders are kept apart from their delegates so the same objects can be handed to
    // voucherImportList, which can then read and change the query and the source.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    // A Receipt starts on purchase invoices, and any other kind starts on sales invoices.
    val whichState = remember { mutableStateOf(if (kind == "Receipt") "مشتريات" else "مبيعات") }
    var which by whichState
    // The list is rebuilt only when the snapshot or the source changes, and it is sorted by
    // invoiceDate, newest first. Sales lines take unitPrice and set the flag to true; purchase
    // lines take unitCost and set it to false.
    val docs = remember(snapshot, which) {
        if (which == "مبيعات") snapshot.salesInvoices.sortedByDescending { it.invoiceDate }.map { inv ->
            ImportableDoc(inv.invoiceNo, inv.invoiceDate, inv.customerName, true, inv.total, inv.lines.map { Triple(it.productCode, it.quantity, it.unitPrice) })
        } else snapshot.purchaseInvoices.sortedByDescending { it.invoiceDate }.map { inv ->
            ImportableDoc(inv.invoiceNo, inv.invoiceDate, inv.supplierName, false, inv.total, inv.lines.map { Triple(it.productCode, it.quantity, it.unitCost) })
        }
    }
    // The list is filtered again on every recomposition. A blank query keeps every document;
    // otherwise the trimmed query must appear, ignoring case, in the number or the party. At most
    // 60 results are shown.
    val shown = docs.filter {
        (query.isBlank() || it.number.contains(query.trim(), true) || it.party.contains(query.trim(), true)) }.take(60)
    // Turning off the platform default width lets the Scaffold fill the screen instead of a narrow
    // dialog box.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = { PurchasePageBar("استيراد من فاتورة", onDismiss) },
            containerColor = purchasePage,
        ) { pad ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The LazyListScope is passed explicitly so the helper can add items to this
                // column.
                voucherImportList(shown, whichState, queryState, kind, onPick, this)
            }
        }
    }
}

/*
 * Fills a lazy list for picking an invoice to import into a stock voucher. A chip row writes the
 * chosen invoice side into which, and a search box writes into q. A hint line follows, based on
 * kind and that side, and then one clickable row per doc in shown. The caller owns both states and
 * passes shown in, and this code never filters it.
 */
// Lazy list content of the voucher import dialog.
private fun voucherImportListContent(
    shown: List<ImportableDoc>,
    which: MutableState<String>,
    q: MutableState<String>,
    kind: String,
    onPick: (ImportableDoc) -> Unit,
    lazyColumn: LazyListScope,
) {
    // Chip selection writes straight into which, so recomposition re-runs this builder with the
    // new side.
    lazyColumn.item {
        val kinds = listOf("مبيعات", "مشتريات")
        PurchaseChips(options = kinds, selected = which.value, onSelect = { which.value = it })
    }
    lazyColumn.item {
        PurchaseSearchBox(query = q.value, onChange = { q.value = it },
            placeholder = "ابحث برقم الفاتورة أو الطرف")
    }
    // Only "Receipt" with the first chip, or "Issue" with the second, gets a return-specific hint.
    // For example, "Receipt" with the second chip falls through to the generic copy message.
    lazyColumn.item {
        // The hint depends on the voucher kind and the chosen invoice side.
        val hint =
            if (kind == "Receipt" && which.value == "مبيعات")
                "يصبح الإذن «مرتجع من عميل» بأصناف الفاتورة."
            else if (kind == "Issue" && which.value == "مشتريات")
                "يصبح الإذن «مرتجع إلى مورد» بأصناف الفاتورة."
            else "تُنسخ أصناف الفاتورة وكمياتها وأسعارها إلى الإذن."
        Text(hint, fontSize = 12.sp, color = purchaseMuted)
    }
    // The empty message is an extra item, so the chips, search box and hint stay visible when
    // nothing matches.
    if (shown.isEmpty()) {
        lazyColumn.item { Text("لا توجد فواتير مطابقة.", color = purchaseMuted) }
    }
    // Each number must be unique within shown, because Compose requires distinct item keys.
    lazyColumn.items(shown, key = { "imp:${it.number}" }) { d ->
        Text(
            "${d.number}",
            modifier = Modifier.fillMaxWidth().clickable { onPick(d) },
        )
    }
}

/*
 * Renders voucher status labels as small rounded pills. statusPill maps each label to a style flag
 * and passes it to VPill. VPill picks the background and the text color with the same precedence,
 * so each background gets its matching foreground.
 */
// Small colored pill. An explicit tint wins over danger, which wins over strong.
@Composable
private fun VPill(
    text: String,
    strong: Boolean = false,
    danger: Boolean = false,
    tint: Color? = null,
) {
    // Danger and strong both set still gives errorContainer, because danger is checked first; a
    // non-null tint beats both.
    val bg = when {
        tint != null -> tint
        danger       -> MaterialTheme.colorScheme.errorContainer
        strong       -> MaterialTheme.colorScheme.primary
        else         -> getPurchaseInk().copy(alpha = 0.10f)
    }
    Surface(
        color = bg,
        shape = RoundedCornerShape(999.dp),
    ) {
        // This must keep the same branch order as bg, or a pill could get a text color meant for
        // another background.
        val fg = when {
            tint != null -> Color.White
            danger       -> MaterialTheme.colorScheme.onErrorContainer
            strong       -> MaterialTheme.colorScheme.surface
            else         -> getPurchaseInk()
        }
        // With maxLines = 1 the pill stays one row tall; a long label is cut, not wrapped.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

// ── StatusPill ────────────────────────────────────────────────────────────────

// Maps a voucher status label to the pill style used for it.
@Composable
fun statusPill(status: String) {
    // Matching is exact string equality, so a label that differs in any character gets the neutral
    // pill.
    when (status) {
        "مرحّل"    -> VPill(status, tint = getVoucherGain())
        "في الطريق",
        "بانتظار الموافقة" -> VPill(status, strong = true)
        "ملغى",
        "معكوس"    -> VPill(status, danger = true)
        else       -> VPill(status)
    }
}

/*
 * Wraps the voucher pane's Compose MutableState holders in plain get/set functions and builds new
 * draft vouchers from an ERP snapshot. newVoucher uses only active warehouses, picks a source and,
 * for transfers, a destination, then fills in a generated number, the current time and the first
 * reason listed for the kind.
 */
// State accessors for the pane's notice, query, filter, open number and draft fields.

private fun getPaneNotice(paneNotice: MutableState<String>): String = paneNotice.value

private fun setPaneNotice(paneNotice: MutableState<String>, value: String) {
    paneNotice.value = value
}

private fun getQuery(query: MutableState<String>): String = query.value

private fun setQuery(query: MutableState<String>, value: String) {
    query.value = value
}

private fun getFilter(filter: MutableState<String>): String = filter.value

private fun setFilter(filter: MutableState<String>, value: String) {
    filter.value = value
}

private fun getOpenNo(openNo: MutableState<String>): String = openNo.value

/**
 * Unlike the other accessors, this setter is internal, so other files in the module can set the
 * open number.
 */
internal fun setOpenNo(openNo: MutableState<String>, value: String) {
    openNo.value = value
}

private fun getDraft(draft: MutableState<StockVoucher>): StockVoucher = draft.value

private fun setDraft(draft: MutableState<StockVoucher>, value: StockVoucher) {
    draft.value = value
}

/** Builds a new voucher of [kind] with default warehouses, number and reason. */
private fun newVoucher(
    snapshot: NativeErpSnapshot,
    kind: String,
    nextNo: () -> String,
    userName: String
): StockVoucher {
    // With no active warehouses, both from and to become null and the fallbacks below apply.
    val warehouses = snapshot.warehouses.filter { it.isActive }
    // Receipts prefer purchaseWarehouse and every other kind prefers salesWarehouse; a null result
    // falls back to the first active warehouse.
    val from = if (kind == "Receipt") purchaseWarehouse(warehouses) ?: warehouses.firstOrNull() else salesWarehouse(warehouses) ?: warehouses.firstOrNull()
    // The destination's code must differ from the source's, and warehouses that allow sales come
    // first; with one active warehouse it is null.
    val to = warehouses.firstOrNull { it.code != from?.code && it.allowsSales } ?: warehouses.firstOrNull { it.code != from?.code }
    // Print approval applies only to transfers, when the source needs transfer approval or the
    // destination has more than one reception step; a null destination counts as one step.
    return StockVoucher(
        number = nextNo(),
        type = kind,
        date = Instant.now().toString(),
        status = "مسودة",
        reasonCode = VoucherReasons.of(kind).first().id,
        fromWarehouse = from?.name ?: "المستودع الرئيسي",
        toWarehouse = if (kind == "Transfer") to?.name.orEmpty() else "",
        createdBy = userName,
        printApprovalRequired =
            kind == "Transfer" &&
                ((from?.transferApproval == true) || ((to?.receptionSteps ?: 1) > 1)),
    )
}

/*
 * Renders the stock-voucher list for one voucher kind (receipt, issue or transfer), backed by the
 * shared ERP snapshot from the view model. StockVouchersPane narrows the snapshot's vouchers to
 * the requested kind, then applies the chosen filter chip, and lays out a header, notices, search
 * box, filter row and one card per voucher. stockVoucherCardMeta and stockVoucherCardAction build
 * each card's secondary text. Creating a voucher sets a local draft, and a non-null draft opens
 * StockVoucherDialog, whose save callbacks clear the draft and post a pane notice. Creation is
 * gated by canManage, and LockedStockEntryNotice explains the read-only mode.
 */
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

/*
 * Provides the stock voucher editor: an editable voucher held in a MutableState, plus the Compose
 * scaffold around it. Barcode scans and product picks go through addProduct, which merges a
 * product into the draft lines. Per-line edits go through updateLine. The top bar, bottom bar,
 * overflow menu and lazy body all share the same state holders, so a change in one (for example an
 * open flag or the edited voucher) is seen by the others on the next recomposition. Whenever a
 * voucher leaves the editor (finish or opposite voucher), it is first passed through
 * finalizedVoucher so its lines reflect current product pack conditions.
 */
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

/*
 * Renders the detail screen for one stock voucher as a Compose Scaffold: the top bar comes from
 * voucherTopBar, a status-dependent action bar sits at the bottom, and a lazy list holds a summary
 * card, one row per voucher line and, while receiving, a confirmation block. The action flags live
 * in MutableState holders supplied by the caller, so taps here only flip caller-owned state. The
 * receive flow reads counted quantities from the shared received map, turns them into a
 * per-product map and hands that map to onReceive.
 */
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

/*
 * Private composable pieces for a stock-voucher pane: a reversal confirmation (title, note,
 * confirm and cancel buttons), a titled card section, billing confirm and cancel buttons, and a
 * convert-dialog callback wrapper. Each action button receives the MutableState<Boolean> flag that
 * shows its dialog and clears it before calling the caller's callback, so the dialog closes on
 * every click. The billing button turns the text-field states into numbers at click time.
 */
@Composable
private fun ReversalTitle(v: StockVoucher) {
    Text("عكس ${v.voucherNo}")
}

@Composable
private fun ReversalNote(v: StockVoucher) {
    // Transfers have no journal entry to reverse.
    val je = if (v.kind != "Transfer") " وقيد عكسي" else ""
    Text("تُسجَّل حركات معاكسة$je ويعود الرصيد كما كان قبل الإذن. يبقى الإذن في السجل بحالة «معكوس».")
}

@Composable
private fun ReverseButton(onReverse: () -> Unit, reversing: MutableState<Boolean>) {
    // Keyed on onReverse so a new callback yields a fresh click lambda; the flag is cleared first,
    // so the dialog is already closing when the reversal runs.
    TextButton(onClick = remember(onReverse) { { reversing.value = false; onReverse() } }) {
        Text("تأكيد ✕", color = warn)
    }
}

@Composable
private fun CancelReverseButton(reversing: MutableState<Boolean>) {
    // No keys, so the click lambda is built once and reused.
    TextButton(onClick = remember { { reversing.value = false } }) {
        Text("إلغاء", color = purchaseMuted)
    }
}

@Composable
private fun VSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Full-width rounded card whose bold title sits above the content, with 9dp between the title
    // and each child.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = purchaseInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun BillButton(
    sub: Double,
    onBill: (String, Double, Double, Double) -> Unit,
    billing: MutableState<Boolean>,
    no: MutableState<String>,
    vatRate: MutableState<String>,
    paid: MutableState<String>,
) {
    // Reads the field states at click time, so the remembered lambda still sends the current text,
    // not what was typed at first composition.
    fun submit() {
        billing.value = false
        // The field holds a percentage, so "15" becomes 0.15; when vParse returns null the rate is
        // 0.0.
        val vat = (vParse(vatRate.value) ?: 0.0) / 100.0
        onBill(no.value.trim(), sub, vat, vParse(paid.value) ?: 0.0)
    }
    // Keyed on sub so the lambda tracks a changed subtotal; the button stays disabled while sub is
    // zero or negative.
    TextButton(onClick = remember(onBill, sub) { { submit() } }, enabled = sub > 0) { Text("إصدار ✓", color = purchaseGold) }
}

@Composable
private fun CancelBillButton(billing: MutableState<Boolean>) {
    TextButton(onClick = remember { { billing.value = false } }) { Text("إلغاء", color = purchaseMuted) }
}

// Closes the convert dialog, then forwards the chosen parties, payment method and amount.
private fun convertHandler(
    onConvert: (Customer?, Supplier?, String, Double) -> Unit,
    converting: MutableState<Boolean>,
): (Customer?, Supplier?, String, Double) -> Unit = { c, sup, method, paid ->
    converting.value = false
    onConvert(c, sup, method, paid)
}
