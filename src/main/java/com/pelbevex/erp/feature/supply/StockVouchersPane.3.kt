/*
 * Shows one kind of stock voucher as a searchable list with status tabs, with an editor or a
 * read-only view for the selected voucher below the list. The search text, status tab and open
 * voucher number use rememberSaveable, so they survive activity recreation. The unsaved draft and
 * the notice use plain remember and are lost then. listContent receives the raw state holders and
 * writes to them directly. The editor and view callbacks first run the outer action, then clear
 * draft or openNo so the panel closes.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate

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
