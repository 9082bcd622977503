/*
 * Bills a purchase receipt voucher against a supplier invoice. It checks the voucher, then builds
 * a balanced journal entry from the invoice figures and the role accounts in the tenant snapshot's
 * inventory-accounting rules. It also stamps the voucher with the invoice reference and total. The
 * entry and the updated voucher are queued as one batch and synced, and the resulting snapshot is
 * returned.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.VoucherKind
import java.time.Instant

class NativeSyncRepository {

    suspend fun billReceipt(
        tenant: String,
        voucher: StockVoucher,
        supplierInvoiceNo: String,
        invoiceSubtotal: Double,
        vatRate: Double,
        paid: Double
    ): NativeErpSnapshot {
        // Only a purchase receipt with this one exact status value can be billed, and a non-blank
        // billedInvoiceNo rejects a second billing of the same voucher.
        require(voucher.kind == "Receipt" && voucher.reason == "purchase" && voucher.status == "مرحّل") {
            "الفوترة لإذن استلام مشتريات مرحّل فقط."
        }
        require(voucher.billedInvoiceNo.isBlank()) {
            "هذا الإذن مفوتر برقم " + voucher.billedInvoiceNo + "."
        }
        require(invoiceSubtotal > 0.0) { "قيمة الفاتورة غير صالحة." }
        val rules = snapshot(tenant, false).inventoryAccounting
        val now = Instant.now().toString()
        val received = round2(voucher.total)
        val subtotal = round2(invoiceSubtotal)
        // A negative VAT rate counts as zero; for example, subtotal 100 at rate 0.15 gives vat 15
        // and total 115.
        val vat = round2(subtotal * vatRate.coerceAtLeast(0.0))
        val total = round2(subtotal + vat)
        // Paid is clamped to the range zero to total, so paying 200 against a total of 115 books
        // 115 to cash and leaves no payable line.
        val cashPaid = round2(paid.coerceIn(0.0, total))
        val ref = supplierInvoiceNo.ifBlank { "BILL-" + voucher.voucherNo }
        // Clears received-not-billed at receipt value; the gap to the invoice goes to price difference,
        // and the invoice total is credited to cash (paid part) and payables (the rest).
        val lines = mutableListOf(
            jl(rules.account(AccountRole.RECEIVED_NOT_BILLED), received, 0.0, "المشتريات", voucher.voucherNo)
        )
        // With received 90 and subtotal 100, diff is 10 and is debited; with received 110 it is
        // credited. The 0.004 band skips rounding noise.
        val diff = round2(subtotal - received)
        if (diff > 0.004) {
            lines.add(jl(rules.account(AccountRole.PRICE_DIFFERENCE), diff, 0.0, "المشتريات", voucher.voucherNo))
        }
        if (diff < -0.004) {
            lines.add(jl(rules.account(AccountRole.PRICE_DIFFERENCE), 0.0, -diff, "المشتريات", voucher.voucherNo))
        }
        if (vat > 0.0) {
            lines.add(jl(rules.account(AccountRole.VAT_IN), vat, 0.0, "المشتريات", voucher.voucherNo))
        }
        if (cashPaid > 0.0) {
            lines.add(jl(rules.account(AccountRole.CASH), 0.0, cashPaid, "المشتريات", voucher.voucherNo))
        }
        // Payables take the unpaid rest; for example, total 115 with 40 paid credits 75.
        if (total - cashPaid > 0.004) {
            lines.add(jl(rules.account(AccountRole.PAYABLE), 0.0, total - cashPaid, "المشتريات", voucher.voucherNo))
        }
        val partnerSuffix = if (voucher.partner.isNotBlank()) " — " + voucher.partner else ""
        val entry = JournalEntry(
            "JRN-BILL-" + voucher.voucherNo,
            now,
            "فاتورة المورد " + ref + " على الاستلام " + voucher.voucherNo + partnerSuffix,
            "StockVoucher/Bill",
            voucher.voucherNo,
            "مرحل",
            lines
        )
        val specs = listOf(
            OperationSpec("JournalEntry", entry.entryNo, "Upsert", entry.toJson(), "voucher-bill:" + voucher.voucherNo),
            voucherSpec(voucher.copy(billedInvoiceNo = ref, billedTotal = total), "bill")
        )
        return enqueueBatchAndSync(tenant, specs)
    }

    /**
     * Numbers continue only among vouchers of the same kind, using that kind's prefix.
     */
    fun nextStockVoucherNo(kind: String, rows: List<StockVoucher>): String {
        return nextCode(rows.filter { it.kind == kind }.map { it.voucherNo }, VoucherKind.prefix(kind))
    }

    /**
     * The tag and the current milliseconds make the last value differ on every call, even for the
     * same voucher.
     */
    private fun voucherSpec(v: StockVoucher, tag: String): OperationSpec {
        return OperationSpec(
            "FeatureOperation",
            "StockVouchers:" + v.voucherNo,
            "Upsert",
            featureOperationPayload("أذونات المخزون", "Upsert", v.toFields(), v.voucherNo),
            "stock-voucher:" + v.voucherNo + ":" + tag + ":" + System.currentTimeMillis()
        )
    }
}
