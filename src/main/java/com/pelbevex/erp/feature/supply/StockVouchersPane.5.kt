/*
 * Keeps a stock voucher pane's local state: a notice, the draft being edited, the open voucher
 * number and the chip filter. Every action clears the open number. Save and post pass the voucher
 * to the caller's callbacks and then drop the draft.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.feature.purchases.PurchaseChips
import java.time.Instant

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
