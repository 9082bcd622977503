/*
 * Edits one stock voucher in a full-width dialog. The working copy lives in vState, and every
 * recomposition derives from it the processed lines, shortages, validation messages and the label
 * of the primary button. These values and the shared state holders go to VoucherEditorContent.
 * That content opens the scan, convert, import and post-confirmation dialogs by setting the
 * boolean states declared here. Each of those dialogs writes its result back into vState or passes
 * a finalized copy to the caller's callbacks.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.VoucherReasons
import com.pelbevex.erp.data.sync.NativeErpSnapshot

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
