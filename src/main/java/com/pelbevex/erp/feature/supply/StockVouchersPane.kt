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
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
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
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Remove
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
        voucherNo = no,
        kind = oppositeKind,
        date = Instant.now().toString(),
        status = "مسودة",
        reason = VoucherReasons.opposite(v.kind, v.reason),
        warehouse = if (oppositeKind == "Transfer") v.toWarehouse.ifBlank { v.warehouse } else v.warehouse,
        toWarehouse = if (oppositeKind == "Transfer") v.warehouse else "",
        externalRef = v.externalRef.ifBlank { v.voucherNo },
        notes = "معاكس لـ ${v.title} ${v.voucherNo}",
        createdBy = userName,
        approvedBy = "",
        postedAt = "",
        // A transfer receives what was actually sent; other kinds reverse the full quantity.
        lines = v.lines.map { line ->
            val q = if (v.kind == "Transfer" && line.receivedQuantity >= 0) line.receivedQuantity else line.quantity
            // Example: a transfer line of 10 with 8 received reverses 8, while a negative received
            // value falls back to the full 10. Resetting receivedQuantity to -1 marks the line as
            // not yet received. Lines left at zero or below are dropped.
            line.copy(quantity = q, receivedQuantity = -1.0)
        }.filter { it.quantity > 0.0 },
        // Link the counter-document to its source.
        sourceDocument = v.voucherNo,
        billedInvoiceNo = "",
        billedAmount = 0.0,
        convertedTo = "",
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
        if (open != null && open.isEditable() && canManage) open else null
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
    val drafts = remember(initial.voucherNo) { mutableStateMapOf<String, String>() }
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
    val eff = v.lines.map { effectiveVoucherLine(byCode, snapshot, it) }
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
        needsApproval && !canApprove -> "إرسال للموافقة"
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
            { code -> scanBarcode(products, scanStatusState, snapshot, drafts, vState, code) },
            { scanOpen = false })
    }
    if (convertOpen) {
        // The preview is rebuilt on each recomposition while the dialog is open, and the confirm
        // callback finalizes again so it uses the state at click time.
        val preview = finalizedVoucher(vState, byCode, snapshot)
        VoucherConvertDialog(
            preview, snapshot, { convertOpen = false },
            { c, s, w, d ->
                convertOpen = false
                onConvert(finalizedVoucher(vState, byCode, snapshot), c, s, w, d)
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
                        salePrice = if (doc.isSale && price > 0) price else autoPrice(p),
                        priceManual = doc.isSale && price > 0,
                        costManual = !doc.isSale && price > 0,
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
                    sourceDocument = doc.number,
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
            title = { voucherPrimaryLabel(primaryText) },
            text = { voucherStatusText(vState, needsApproval, canApprove) },
            confirmButton = { voucherPostButton(vState, needsApproval, canApprove, snapshot, byCode, onSave, onPost, userName, confirmState) },
            dismissButton = { voucherDismissButton(confirmState) },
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
        Icon(Icons.Rounded.QrCodeScanner, "مسح")
    }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Rounded.MoreVert, "خيارات")
        }
        // Every item closes the menu before it acts.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                    text = { Text("استيراد من فاتورة") },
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
                    onClick = { menuOpen = false; onOpposite(finalizedVoucher(vState, byCode, snapshot)) },
                    leadingIcon = { })
            // Delete is offered only for saved vouchers, and it passes initial, the voucher as
            // given, not the edited v.
            if (saved) {
                DropdownMenuItem(
                        text = { Text("حذف الإذن") },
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
) { onSave(finalizedVoucher(vState, byCode, snapshot)) }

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
 * fun productSearchCard(products: List<Product>, v: MutableState<StockVoucher>, snapshot: NativeErpSnapshot, drafts: SnapshotStateMap<String, String>, query: MutableState<String>, scanStatus: MutableState<String>, scanning: MutableState<Boolean>)
 * fun noMatchesRow()
 * fun foundProductRow(p: Product, v: MutableState<StockVoucher>, snapshot: NativeErpSnapshot, drafts: SnapshotStateMap<String, String>, scanStatus: MutableState<String>, query: MutableState<String>)
 * fun voucherLineRow(l: StockVoucherLine, byCode: Map<String, Product>, isReceipt: Boolean, expandedLine: MutableState<String?>, target: WarehouseDefinition, source: WarehouseDefinition, v: MutableState<StockVoucher>, drafts: SnapshotStateMap<String, String>, snapshot: NativeErpSnapshot)
 * fun totalsCard(total: Double, saleTotal: Double, snapshot: NativeErpSnapshot, isReceipt: Boolean, v: MutableState<StockVoucher>)
 */
private fun LazyListScope.voucherEditorItems(
    products: List<Product>,
    problems: List<String>,
    reasons: List<VoucherReason>,
    v: MutableState<StockVoucher>,
    snapshot: NativeErpSnapshot,
    whNames: List<String>,
    source: WarehouseDefinition?,
    target: WarehouseDefinition?,
    isReceipt: Boolean,
    importing: MutableState<Boolean>,
    drafts: SnapshotStateMap<String, String>,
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
                    selectReason(reasons, v, t)
                } },
            )
            // The counter account is looked up from the voucher's kind and reason on every pass,
            // even for transfers, where the hint below never shows it.
            val acc = snapshot.inventoryAccounting.reasonAccount(v.value.kind,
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
        VSection("البيانات") { VoucherEditorFields(isReceipt, v, snapshot, importing) }
    }
    item {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant) {
            voucherSearchRow(products, v, snapshot, drafts, query, scanStatus, scanning)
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
            voucherTotalsBlock(v.value, snapshot, total, saleTotal, isReceipt)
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
            PurchaseChips(suppliers, voucher.partner, { voucherState.value = voucher.copy(partner = it) })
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
            keyboardActions = KeyboardActions(onDone = { if (scanBarcode(products, scanStatus, snapshot, drafts, v, query.value)) query.value = "" }),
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
        val contra = snapshot.inventoryAccounting.reasonAccount(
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
            // This branch is checked first, so a voucher the user cannot approve shows the approval
            // message whatever its kind.
            needsApproval && !canApprove ->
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
            // A voucher that needs approval the user cannot give is saved as pending instead of being posted
            val needs = needsApproval &&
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
    onBill: (supplierInvoiceNo: String, subtotal: Double, vatRate: Double, paidNow: Double) -> Unit,
    onCopy: () -> Unit,
    snapshot: NativeErpSnapshot? = null,
    onOpposite: () -> Unit = {},
    onConvert: (Customer?, Supplier?, String, Double) -> Unit = { _, _, _, _ -> },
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
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        voucherViewContent(v, onClose, snapshot, ctx, canManage, menuOpen, convertible, onOpposite, onCopy, converting, receiving, billable, billing, reversing, received, onReceive)
    }
    if (billing.value) {
        val no = remember { mutableStateOf("") }
        val subtotal = remember { mutableStateOf(String.format(Locale.US, "%.2f", v.total)) }
        val vatRate = remember { mutableStateOf("15") }
        val paid = remember { mutableStateOf("") }
        val sub = vParse(subtotal.value) ?: 0.0
        val vat = sub * ((vParse(vatRate.value) ?: 0.0) / 100.0)
        AlertDialog(
            onDismissRequest = { billing.value = false },
            confirmButton = { BillButton(sub, onBill, billing, no, vatRate, paid) },
            dismissButton = { CancelBillButton(billing) },
            title = { SupplierInvoiceLabel(v) },
            text = { voucherViewContent(v, sub, vat, no, subtotal, vatRate, paid) },
        )
    }
    if (converting.value && snapshot != null) VoucherConvertDialog(v, snapshot, { converting.value = false }, convertHandler(onConvert, converting))
    if (reversing.value) AlertDialog(
        onDismissRequest = { reversing.value = false },
        confirmButton = { ReverseButton(onReverse, reversing) },
        dismissButton = { CancelReverseButton(reversing) },
        title = { ReversalTitle(v) },
        text = { ReversalNote(v) },
    )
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
        period = v.date.take(10),
        kpis = kpis,
        sections = listOf(ReportSection.Table("الأصناف", cols, rows)),
        notes = footer,
        code = "STV",
        filters = listOfNotNull("الحالة: ${v.status}", v.partner?.ifBlank { null }?.let { "${partnerLabel(v.kind, v.reason)}: $it" }, v.externalRef?.ifBlank { null }?.let { "المرجع: $it" }),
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
    v: StockVoucher, onClose: () -> Unit, snapshot: NativeErpSnapshot?,
    context: Context, canManage: Boolean, menuOpen: MutableState<Boolean>,
    convertible: Boolean, onOpposite: () -> Unit, onCopy: () -> Unit,
    converting: MutableState<Boolean>,
) {
    // The title joins the voucher title and number with one space, so title "T" and number "12"
    // give "T 12".
    PurchasePageBar(title = "${v.title} ${v.voucherNo}", onBack = onClose) {
        BarActions(snapshot, v, context, canManage, menuOpen, convertible, onOpposite, onCopy, converting)
    }
}

@Composable
private fun RowScope.BarActions(
    snapshot: NativeErpSnapshot?, v: StockVoucher, context: Context,
    canManage: Boolean, menuOpen: MutableState<Boolean>, convertible: Boolean,
    onOpposite: () -> Unit, onCopy: () -> Unit, converting: MutableState<Boolean>,
) {
    // The print button gets the company from TemplatePrintButton and only then builds the print
    // document from the voucher.
    TemplatePrintButton(snapshot, v.printType()) { company -> v.toPrintDoc(company) }
    IconButton(onClick = { shareVoucher(v, context) }) { Icon(Icons.Default.Share, null) }
    // Without manage rights, only print and share show and no menu is built at all.
    if (canManage) {
        Box {
            IconButton(onClick = { writeMenuOpen(menuOpen, true) }) { Icon(Icons.Default.MoreVert, null) }
            // The menu shows whenever menuOpen holds true, and tapping outside it sets the flag
            // back to false through onDismissRequest.
            DropdownMenu(expanded = readMenuOpen(menuOpen), onDismissRequest = { writeMenuOpen(menuOpen, false) }) {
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
        onClick = { writeMenuOpen(menuOpen, false); writeConverting(converting, true) },
        leadingIcon = { Icon(Icons.Default.Receipt, null) })
    // The opposite-voucher item is hidden when the status equals this literal exactly, while the
    // copy item below always shows.
    if (v.status != "ملغى") DropdownMenuItem(text = { Text(oppositeTitle(v.kind)) },
        onClick = { writeMenuOpen(menuOpen, false); onOpposite() },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Undo, null) })
    DropdownMenuItem(text = { Text("نقل لمستند آخر") },
        onClick = { writeMenuOpen(menuOpen, false); onCopy() },
        leadingIcon = { Icon(Icons.Default.ContentCopy, null) })
}

// Closes the receive dialog before handing the entered quantities on.
private fun <K, V> receive(onReceive: (Map<K, V>) -> Unit, map: Map<K, V>, receiving: MutableState<Boolean>) {
    // The receiving flag is cleared before the callback, so the dialog state is already closed
    // when the map is handed on.
    writeReceiving(receiving, false)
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
    ErpSheetDialog(onDismiss, confirmButton = { ConvertConfirmButton(voucher = v, sale = sale, onConfirm = onConfirm, supplierState = supplier, customerState = customer, methodState = paymentMethod, paidState = paidAmount) }, dismissButton = { ConvertDismissButton(onDismiss = onDismiss) }, title = { voucherConvertTitle(v) }, text = { VoucherConvertDialogContent(v, sale, customers, amount, missingPrice, suppliers, customer, paymentMethod, supplier, paidAmount) })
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
            PurchasePicker("العميل", customer?.let { customerDisplayName(it) } ?: "عميل نقدي", listOf("عميل نقدي") + customers.map { customerDisplayName(it) },
                { n -> customer = customers.firstOrNull { customerDisplayName(it) == n } }, Modifier.fillMaxWidth(), purchasePage)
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
                PurchasePicker("المورد", supplier?.let { supplierDisplayName(it) } ?: "اختر المورد",
                    suppliers.map { supplierDisplayName(it) },
                    { n -> supplier = suppliers.firstOrNull { supplierDisplayName(it) == n } }, Modifier.fillMaxWidth(), purchasePage)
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
/**
 * This wraps verticalScroll with a remembered scroll state, so it can only be called during
 * composition.
 */
@Composable
private fun Modifier.verticalScrollCompat(): Modifier = verticalScroll(rememberScrollState())

// ===================================================================================
// استيراد فاتورة (مبيعات/مشتريات) كإذن.
// ===================================================================================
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
                voucherImportListContent(shown, whichState, queryState, kind, onPick, this)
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
// ── StatusPill ────────────────────────────────────────────────────────────────

// Maps a voucher status label to the pill style used for it.
@Composable
fun statusPill(status: String) {
    // Matching is exact string equality, so a label that differs in any character gets the neutral
    // pill.
    when (status) {
        "مرحّل"    -> VPill(status, tint = voucherGain)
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
    val from = if (kind == "Receipt") warehouses.purchaseWarehouse() ?: warehouses.firstOrNull() else warehouses.salesWarehouse() ?: warehouses.firstOrNull()
    // The destination's code must differ from the source's, and warehouses that allow sales come
    // first; with one active warehouse it is null.
    val to = warehouses.firstOrNull { it.code != from?.code && it.allowsSales } ?: warehouses.firstOrNull { it.code != from?.code }
    // Print approval applies only to transfers, when the source needs transfer approval or the
    // destination has more than one reception step; a null destination counts as one step.
    return StockVoucher(
        voucherNo = nextNo(),
        kind = kind,
        date = Instant.now().toString(),
        status = "مسودة",
        reason = VoucherReasons.of(kind).first().id,
        warehouse = from?.name ?: "المستودع الرئيسي",
        toWarehouse = if (kind == "Transfer") to?.name.orEmpty() else "",
        createdBy = userName,
    )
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
        voucher.warehouse,
        if (kind == "Transfer") "← ${voucher.toWarehouse}" else "",
        if (kind == "Transfer" && voucher.status == "في الطريق") "بانتظار الاستلام" else "",
        voucher.partner,
        voucher.externalRef
    ).filter { it.isNotBlank() }.joinToString(" • ")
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
        autoCost(p, snapshot), salePrice = autoPrice(p)))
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
    snapshot: NativeErpSnapshot?,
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
            PurchaseBar(voucher, onClose, snapshot, ctx, canManage, menuOpenState, convertible, onOpposite, onCopy, convertingState)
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
                        PurchaseFigure("\u0627\u0644\u0642\u064a\u0645\u0629", pMoney(voucher.total), Modifier.weight(1.2f), emphasize = true)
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
        Text("تأكيد ✕", color = MaterialTheme.colorScheme.error)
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
    TextButton(onClick = remember(onBill, sub) { { submit() } }, enabled = sub > 0) { Text("إصدار ✓", color = voucherGain) }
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

/*
 * Pane actions of the stock vouchers pane the app opens: each runs the caller's action, then
 * closes the editor or view; a voucher saved under another kind tells the user where to find it.
 */
private fun saveEditing(
    onSave: (StockVoucher) -> Unit, kind: String, draft: MutableState<StockVoucher?>, openNo: MutableState<String?>,
    notice: MutableState<String?>, voucher: StockVoucher,
) {
    onSave(voucher); draft.value = null; openNo.value = null
    notice.value = if (voucher.kind != kind) "حُفظ ${voucher.title} ${voucher.voucherNo} — تجده في صفحة «${voucher.title}»." else null
}

private fun postEditing(
    onPost: (StockVoucher) -> Unit, kind: String, draft: MutableState<StockVoucher?>, openNo: MutableState<String?>,
    notice: MutableState<String?>, voucher: StockVoucher,
) {
    onPost(voucher); draft.value = null; openNo.value = null
    notice.value = if (voucher.kind != kind) "رُحّل ${voucher.title} ${voucher.voucherNo} — تجده في صفحة «${voucher.title}»." else null
}

// Opens a draft of the opposite voucher, numbered in the opposite kind's sequence.
private fun nextNoEditing(
    nextNoFor: (String) -> String, userName: String, openNo: MutableState<String?>, draft: MutableState<StockVoucher?>, current: StockVoucher,
) {
    openNo.value = null
    draft.value = oppositeVoucher(current, nextNoFor(oppositeVoucher(current, "", userName).kind), userName)
}

private fun nextNoVoucher(
    open: StockVoucher, nextNoFor: (String) -> String, userName: String, openNo: MutableState<String?>, draft: MutableState<StockVoucher?>,
) = nextNoEditing(nextNoFor, userName, openNo, draft, open)

// Copies the open voucher as a new unposted draft of the same kind.
private fun billVoucher(
    open: StockVoucher, nextNo: () -> String, userName: String, openNo: MutableState<String?>, draft: MutableState<StockVoucher?>,
) {
    openNo.value = null
    draft.value = open.copy(
        voucherNo = nextNo(), date = Instant.now().toString(), postedAt = "", status = "مسودة", createdBy = userName, approvedBy = "",
        lines = open.lines.map { it.copy(receivedQuantity = -1.0) }, sourceDocument = open.voucherNo,
        billedInvoiceNo = "", billedAmount = 0.0, convertedTo = "",
    )
}

// List part of the pane: summary with the new-voucher button, notice, search, status chips, cards.
private fun listContent(
    canManage: Boolean, vouchers: List<StockVoucher>, shown: List<StockVoucher>, snapshot: NativeErpSnapshot, kind: String,
    nextNo: () -> String, userName: String, month: String, draft: MutableState<StockVoucher?>, notice: MutableState<String?>,
    query: MutableState<String>, filters: List<String>, filter: MutableState<String>, openNo: MutableState<String?>, scope: LazyListScope,
) {
    scope.item { PurchaseCard { StockVouchersSummary(vouchers, canManage, snapshot, kind, nextNo, userName, month, draft) } }
    notice.value?.let { scope.item { PurchaseNotice(it) } }
    scope.item { PurchaseSearchBox(query.value, { query.value = it }, "ابحث برقم الإذن أو الصنف") }
    scope.item { PurchaseChips(filters, filter.value, { filter.value = it }) }
    if (shown.isEmpty()) scope.item { Text("لا توجد أذونات.", color = purchaseMuted, fontSize = 13.sp) }
    scope.items(shown, key = { it.voucherNo }) { voucher ->
        PurchaseCard(onClick = { openNo.value = voucher.voucherNo }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${voucher.title} ${voucher.voucherNo}", Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
                statusPill(voucher.status)
            }
            Text(stockVoucherCardMeta(voucher), color = purchaseMuted, fontSize = 12.sp)
        }
    }
}

/*
 * Editor pieces the app's VoucherEditor calls (merged from the lifted-out pieces AltText*, AutoCost*,
 * AutoPrice*, BinUpdate, DigitsOnlyUpdate, DraftTextUpdate, ProductDraft*, ProductScanAction,
 * SalePrice*, UnitCost*, VoucherEditorRowContent, VoucherLineContent and ImportableDoc).
 */
/** مستند قابل للاستيراد. */
internal data class ImportableDoc(
    val number: String,            // الرقم الأصلي
    val date: String, val party: String,
    val isSale: Boolean, val total: Double,
    val lines: List<Triple<String, Double, Double>> // (كود/اسم صنف, كمية, سعر)
)

/** The editor: page bar with scan and menu, the lazy body of sections and lines, and the save/post bar. */
@Composable
private fun VoucherEditorContent(
    onClose: () -> Unit, vState: MutableState<StockVoucher>, scanStatus: MutableState<String>, scanning: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>, onOpposite: (StockVoucher) -> Unit, byCode: Map<String, Product>, snapshot: NativeErpSnapshot,
    saved: Boolean, onDelete: (StockVoucher) -> Unit, initial: StockVoucher, importing: MutableState<Boolean>,
    converting: MutableState<Boolean>, onSave: (StockVoucher) -> Unit, problems: List<String>, confirmState: MutableState<Boolean>,
    primaryText: String, reasons: List<VoucherReason>, whNames: List<String>, source: WarehouseDefinition?,
    target: WarehouseDefinition?, isReceipt: Boolean, products: List<Product>, drafts: SnapshotStateMap<String, String>,
    eff: List<StockVoucherLine>, query: MutableState<String>, expandedLine: MutableState<String?>,
) {
    Scaffold(
        topBar = {
            PurchasePageBar("${vState.value.title} ${vState.value.voucherNo}", onClose) {
                EditorTopBarActions(scanStatus, scanning, menuOpen, onOpposite, vState, byCode, snapshot, saved, onDelete, initial, importing, converting)
            }
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface) {
                voucherEditorActionRow(onSave, vState, byCode, snapshot, problems, confirmState, primaryText)
            }
        },
        containerColor = purchasePage,
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).imePadding(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            voucherEditorItems(products, problems, reasons, vState, snapshot, whNames, source, target, isReceipt, importing,
                drafts, query, scanStatus, scanning, byCode, expandedLine, eff)
        }
    }
}

private fun currentVoucher(voucherState: MutableState<StockVoucher>): StockVoucher = voucherState.value

private fun updateVoucher(voucherState: MutableState<StockVoucher>, voucher: StockVoucher) {
    voucherState.value = voucher
}

@Composable
private fun clearIcon() = Icon(Icons.Default.Close, "مسح النص", tint = getPurchaseMuted())

@Composable
private fun scanIcon() = Icon(Icons.Rounded.QrCodeScanner, "مسح الباركود", tint = getPurchaseInk())

@Composable
private fun noMatchesRow() {
    Text("لا يوجد صنف مطابق.", color = purchaseMuted, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 4.dp))
}

/** A search hit: tapping it adds the product to the voucher (ProductScanAction) and clears the search. */
@Composable
private fun foundProductRow(
    product: Product, voucherState: MutableState<StockVoucher>, snapshot: NativeErpSnapshot,
    drafts: SnapshotStateMap<String, String>, scanStatus: MutableState<String>, query: MutableState<String>,
) {
    PurchaseCard(onClick = {
        scanStatus.value = addProduct(snapshot, drafts, voucherState, product)
        // The search query is cleared afterwards, whatever the status text says.
        query.value = ""
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(pName(product), Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${product.code} • ${vNum(product.quantity)} ${product.unit}", color = purchaseMuted, fontSize = 12.sp)
        }
    }
}

/** One editor line card: the balance in the source warehouse decides the shortage mark. */
@Composable
private fun voucherLineRow(
    line: StockVoucherLine, byCode: Map<String, Product>, isReceipt: Boolean, expandedLine: MutableState<String?>,
    target: WarehouseDefinition?, source: WarehouseDefinition?, voucherState: MutableState<StockVoucher>,
    drafts: SnapshotStateMap<String, String>, snapshot: NativeErpSnapshot,
) {
    val have = byCode[line.productCode.lowercase()]?.quantity ?: 0.0
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        voucherLineCard(
            expandedLine.value == line.productCode, isReceipt, target, source, line, voucherState, have,
            !isReceipt && have + 1e-4 < line.quantity, expandedLine, drafts, byCode, snapshot,
        )
    }
}

/*
 * Renders the card body for one stock voucher line as a Compose content lambda: a header with
 * product name, stock balance and expand/delete buttons; a summary chip beside the line total at
 * cost; editable cost and, optionally, sale-price amounts; and, when expanded, lot/expiry, bin
 * chips and a note. Values are read from the constructor arguments, and every edit goes through
 * helper functions that receive the same voucherState, line and drafts. Cost and price drafts
 * share one map, keyed "c:" or "p:" plus the product code.
 */
@Composable
private fun voucherLineCard(
    open: Boolean, isReceipt: Boolean,
    target: WarehouseDefinition?, source: WarehouseDefinition?,
    line: StockVoucherLine, voucherState: MutableState<StockVoucher>,
    have: Double, isShort: Boolean,
    expandedLine: MutableState<String?>, drafts: SnapshotStateMap<String, String>,
    byCode: Map<String, Product>, snapshot: NativeErpSnapshot
) {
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
                effectiveVoucherLine(byCode, snapshot, line)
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
            effectiveVoucherLine(byCode, snapshot, line)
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
                PurchaseChips(bins.take(30), line.bin, { v ->
                    binChanged(
                        line,
                        voucherState,
                        v
                    )
                })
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

/*
 * Renders the quantity editor for one voucher line as a row holding a minus button, a centred
 * decimal text field and a plus button, all tinted with purchaseInk. The field reads the shared
 * draft map under "q:" plus the product code and falls back to the line's stored quantity. All
 * three callbacks are built from the same draft map, line and voucher state, so typed text and
 * button presses act on the same line of the same voucher.
 */
@Composable
private fun voucherLineSummary(
    drafts: SnapshotStateMap<String, String>,
    line: StockVoucherLine,
    vDelegate: MutableState<StockVoucher>
) {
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
@Composable
private fun voucherLineRow(
    line: StockVoucherLine,
    received: SnapshotStateMap<String, String>,
    voucher: StockVoucher,
    receiving: Boolean,
) {
  PurchaseCard {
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
    if (receiving) OutlinedTextField(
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

/*
 * Line handlers of the editor card (each was a lifted-out piece): typed drafts live in the shared
 * map under "q:", "c:" and "p:" plus the product code; every edit goes through updateLine.
 */
private fun toggleLineExpanded(open: Boolean, line: StockVoucherLine, expandedLine: MutableState<String?>) {
    expandedLine.value = if (open) null else line.productCode
}

@Composable
private fun expandIcon(open: Boolean) =
    Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, if (open) "إغلاق" else "تفاصيل")

private fun deleteLine(line: StockVoucherLine, voucherState: MutableState<StockVoucher>) {
    voucherState.value = voucherState.value.copy(lines = voucherState.value.lines.filter { it.productCode != line.productCode })
}

private val lotLabel: @Composable () -> Unit = { Text("التشغيلة") }
private val expiryLabel: @Composable () -> Unit = { Text("الانتهاء") }
private val noteLabel: @Composable () -> Unit = { Text("ملاحظة") }

/** Minus, typed text and plus of the quantity field; a cleared draft lets the stored quantity show. */
private fun quantityDecrement(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, vDelegate: MutableState<StockVoucher>): () -> Unit = {
    drafts.remove("q:${line.productCode}")
    updateLine(vDelegate, line.productCode) { it.copy(quantity = (it.quantity - 1.0).coerceAtLeast(0.0)) }
}

private fun quantityIncrement(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, vDelegate: MutableState<StockVoucher>): () -> Unit = {
    drafts.remove("q:${line.productCode}")
    updateLine(vDelegate, line.productCode) { it.copy(quantity = it.quantity + 1.0) }
}

private fun quantityDraftChange(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, vDelegate: MutableState<StockVoucher>): (String) -> Unit = { t ->
    drafts["q:${line.productCode}"] = t
    updateLine(vDelegate, line.productCode) { it.copy(quantity = vParse(t) ?: 0.0) }
}

// Alternate-text callback for one line (AltTextUpdate): each new value is written to that line's lot.
private fun lotChanged(line: StockVoucherLine, voucherState: MutableState<StockVoucher>, value: String) {
    updateLine(voucherState, line.productCode, AltTextLineUpdate(value))
}

// Callback for one line's expiry field (DigitsOnlyUpdate).
private fun expiryChanged(line: StockVoucherLine, voucherState: MutableState<StockVoucher>, value: String) {
    updateLine(voucherState, line.productCode, DigitsOnlyLineUpdate(value))
}

// Bin selection callback (BinUpdate): choosing the current bin again clears it.
private fun binChanged(line: StockVoucherLine, voucherState: MutableState<StockVoucher>, value: String) {
    updateLine(voucherState, line.productCode, BinLineUpdate(value))
}

// Text-change callback (DraftTextUpdate): each new value becomes that line's note.
private fun noteChanged(line: StockVoucherLine, voucherState: MutableState<StockVoucher>, value: String) {
    updateLine(voucherState, line.productCode, DraftTextLineUpdate(value))
}

// Handles each edit of a line's unit cost field (UnitCostChangeAction), keeping the raw text as a
// draft and the parsed number in the voucher line.
private fun draftCostChanged(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, vDelegate: MutableState<StockVoucher>, t: String) {
    drafts["c:${line.productCode}"] = t
    // When vParse returns null the stored cost becomes 0.0, while the draft still holds the
    // typed text; the manual flag keeps its value.
    updateLine(vDelegate, line.productCode) { it.copy(unitCost = vParse(t) ?: 0.0) }
}

// Switches a line's cost to manual at the cost held by el (UnitCostResetAction).
private fun commitCostDraft(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, el: StockVoucherLine, vDelegate: MutableState<StockVoucher>) {
    // A cost of zero or less leaves the draft empty instead of showing a formatted zero.
    drafts["c:${line.productCode}"] = if (el.unitCost > 0.0) money2(el.unitCost) else ""
    updateLine(vDelegate, line.productCode) { it.copy(unitCost = el.unitCost, costManual = true) }
}

// Returns a line's unit cost to the automatic value (AutoCostAction).
private fun resetCost(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, prod: Product?, snapshot: NativeErpSnapshot, vDelegate: MutableState<StockVoucher>) {
    // Removing the "c:" draft leaves no typed text to take precedence over the new cost.
    drafts.remove("c:${line.productCode}")
    updateLine(vDelegate, line.productCode) { it.copy(unitCost = autoCost(prod, snapshot), costManual = false) }
}

// Records typed price text for one line (ProductDraftChange), then stores the parsed price.
private fun priceChanged(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, voucherState: MutableState<StockVoucher>, value: String) {
    // The key must match the "p:" key that resetPrice removes.
    drafts["p:" + line.productCode] = value
    updateLine(voucherState, line.productCode, SalePriceLineUpdate(value))
}

// Switches a line's sale price to manual at the price held by el (SalePriceResetAction).
private fun commitPriceDraft(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, el: StockVoucherLine, vDelegate: MutableState<StockVoucher>) {
    // A price of zero or less gives an empty draft instead of formatted text.
    drafts["p:${line.productCode}"] = if (el.salePrice > 0.0) money2(el.salePrice) else ""
    updateLine(vDelegate, line.productCode) { it.copy(salePrice = el.salePrice, priceManual = true) }
}

// Undoes a price draft (ProductDraftClear): drops the "p:" entry and resets the automatic price.
private fun resetPrice(drafts: SnapshotStateMap<String, String>, line: StockVoucherLine, product: Product?, voucherState: MutableState<StockVoucher>) {
    // Removing an absent key does nothing, so clearing twice has no extra effect.
    drafts.remove("p:" + line.productCode)
    updateLine(voucherState, line.productCode, AutoPriceLineUpdate(product))
}

/* Line transform that copies the given text into lot as typed, with no filtering. */
internal class AltTextLineUpdate(
    private val value: String,
) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(line: StockVoucherLine): StockVoucherLine = line.copy(lot = value)
}

/* Line transform that replaces the sale price with autoPrice(product) and clears priceManual. */
internal class AutoPriceLineUpdate(
    private val product: Product?,
) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(line: StockVoucherLine): StockVoucherLine =
        line.copy(salePrice = autoPrice(product), priceManual = false)
}

/* Replaces only the sale price with the parsed text t, or with 0.0 when vParse returns null. */
private class SalePriceLineUpdate(private val t: String) : (StockVoucherLine) -> StockVoucherLine {
    override fun invoke(it: StockVoucherLine): StockVoucherLine =
        it.copy(salePrice = vParse(t) ?: 0.0)
}

/** Confirm of the convert dialog: a purchase needs a supplier; an empty paid field counts as 0. */
@Composable
private fun ConvertConfirmButton(
    voucher: StockVoucher, sale: Boolean, onConfirm: (Customer?, Supplier?, String, Double) -> Unit,
    supplierState: MutableState<Supplier?>, customerState: MutableState<Customer?>,
    methodState: MutableState<String>, paidState: MutableState<String>,
) {
    TextButton(
        onClick = { onConfirm(selectedCustomer(customerState), selectedSupplier(supplierState), methodValue(methodState), vParse(paidValue(paidState)) ?: 0.0) },
        enabled = voucher.lines.isNotEmpty() && (sale || selectedSupplier(supplierState) != null),
    ) { Text("تحويل") }
}

@Composable
private fun ConvertDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("إلغاء", color = purchaseMuted) }
}
