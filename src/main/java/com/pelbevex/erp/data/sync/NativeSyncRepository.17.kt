/*
 * Converts a stock voucher into an invoice. It first validates the voucher and undoes its stock
 * effect if posted. It then matches each line to a product from a fresh snapshot and creates a
 * purchase or sales invoice. Finally it marks the voucher converted and queues that change for
 * sync.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier

class NativeSyncRepository {
    // Turns a stock voucher into a sales or purchase invoice, then re-reads the snapshot and
    // queues the voucher's updated state.
    suspend fun convertVoucherToInvoice(
        tenant: String,
        voucher: StockVoucher,
        customer: Customer?,
        supplier: Supplier?,
        paymentMethod: String?,
        paid: Double,
        userName: String
    ): Pair<String, NativeErpSnapshot> {
        // Each require throws IllegalArgumentException with its message, so a failed check stops
        // before any stock or invoice change.
        require(voucher.kind != "Transfer") { "التحويل المخزني لا يتحول إلى فاتورة." }
        require(voucher.convertedTo.isBlank()) { "هذا الإذن حُوِّل من قبل إلى ${voucher.convertedTo}." }
        require(voucher.lines.isNotEmpty() && voucher.lines.all { it.quantity > 0 }) { "أضف أصنافًا بكميات صحيحة." }
        require(voucher.status != "معكوس" && voucher.status != "ملغى") { "هذا الإذن ${voucher.status}." }
        require(!(voucher.kind == "Receipt" && supplier == null)) { "اختر المورد لفاتورة الشراء." }
        require(voucher.billedInvoiceNo.isBlank()) { "هذا الاستلام عليه فاتورة مورد ${voucher.billedInvoiceNo}." }
        // Reversal runs before the snapshot, so the products read next are taken after the
        // voucher's stock effect is undone.
        if (voucher.status == "مرحّل") reverseStockVoucher(tenant, voucher)
        val before = snapshot(tenant, false)
        // Codes are lowercased on both sides, so "ABC" and "abc" match; if two products share a
        // code, the last one wins.
        val byCode = before.products.associateBy { it.code.lowercase() }
        // A line with no matching product throws IllegalStateException, after any reversal above
        // has already run.
        val rows = voucher.lines.map { line ->
            val product = byCode[line.productCode.lowercase()]
                ?: error("الصنف ${line.productName} غير موجود.")
            product to line
        }
        // Every kind other than Issue becomes a purchase invoice; for a Receipt, the earlier check
        // guarantees a supplier.
        val billedNo = if (voucher.kind != "Issue") {
            // A line cost of zero or less falls back to the product cost, e.g. unitCost 0 with
            // cost 12.5 bills 12.5; a negative paid becomes 0.
            val created = createPurchaseInvoice(
                tenant = tenant,
                supplier = supplier!!,
                lines = rows.map { (product, line) ->
                    PurchaseDraftLine(
                        product = product,
                        quantity = line.quantity,
                        unitCost = line.unitCost.takeIf { it > 0 } ?: product.cost
                    )
                },
                vat = 0.0,
                paid = paid.coerceAtLeast(0.0),
                paymentMethod = voucher.externalRef,
                notes = "StockVoucher:${voucher.voucherNo}"
            )
            created.first.invoiceNo
        } else {
            // Each line's salePrice is passed, keyed by product code, as that item's price.
            val created = createSalesInvoice(
                tenant = tenant,
                customer = customer,
                lines = rows.map { (product, line) -> product to line.quantity },
                paymentMethod = paymentMethod,
                cashierName = userName,
                customPriceByItemCode = rows.associate { (product, line) -> product.code to line.salePrice }
            )
            created.first.invoiceNo
        }
        val after = snapshot(tenant, false)
        // Falls back to the passed-in voucher if the re-read snapshot no longer lists it.
        val latest = after.stockVouchers.firstOrNull { it.voucherNo == voucher.voucherNo } ?: voucher
        // An already reversed voucher keeps that status, and any other gets the cancelled status.
        // The conversion note is joined after any non-blank existing notes.
        val converted = latest.copy(
            status = if (latest.status == "معكوس") "معكوس" else "ملغى",
            notes = listOf(
                latest.notes,
                "حُوِّل إلى ${if (voucher.kind == "Issue") "فاتورة مبيعات" else "فاتورة مشتريات"} $billedNo بواسطة $userName"
            ).filter(String::isNotBlank).joinToString(" • "),
            convertedTo = billedNo
        )
        val specs = listOf(
            voucherSpec(converted, "converted")
        )
        // Returns the invoice number with the snapshot that comes back from queuing the converted
        // voucher.
        return billedNo to enqueueBatchAndSync(tenant, specs)
    }

}
