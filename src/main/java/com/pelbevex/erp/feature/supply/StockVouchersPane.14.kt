/*
 * Shows one stock voucher in a full-screen dialog with its header, details, line table and totals,
 * and offers the follow-up actions its kind and status allow. Some menu items call a caller
 * callback at once: copy and create-opposite. The others set a local boolean that opens a
 * confirmation dialog: convert, receive, bill and reverse. That dialog calls the matching callback
 * and clears its own flag. The gating flags are recomputed from the voucher on every
 * recomposition. The billing, conversion and reversal dialogs are emitted after the main Dialog,
 * while the receive dialog sits inside the scrolling column.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErpSheetDialog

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
