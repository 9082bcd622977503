/*
 * Records a point-of-sale return against an earlier sales invoice and queues it for sync as a
 * single batch. The return's lines, prices and VAT are derived from the original invoice lines in
 * the current snapshot, capped by what earlier returns already took back. A balanced journal entry
 * and stock increases for each returned product are built from those lines. All of these are
 * handed together to enqueueBatchAndSync, whose snapshot is returned alongside the new return.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.SalesReturn
import com.pelbevex.erp.data.model.SalesReturnLine
import org.json.JSONObject
import java.time.Instant

class NativeSyncRepository(private val device: DeviceIdentity) {
    suspend fun createPosSalesReturn(tenant: String, originalInvoiceNo: String, returnQuantities: Map<String, Double>, reason: String): Pair<SalesReturn, NativeErpSnapshot> {
        val current = snapshot(tenant, false)
        val invoice = current.salesInvoices.firstOrNull { it.invoiceNo.equals(originalInvoiceNo, ignoreCase = true) }
            ?: error("لم يتم العثور على الفاتورة الأصلية.")
        // Quantities of 0.0001 or less count as not requested, so a map holding only zeros fails
        // the next check.
        val requested = returnQuantities.filterValues { it > 0.0001 }
        require(requested.isNotEmpty()) { "حدد كمية مرتجعة واحدة على الأقل." }
        val priorReturns = current.salesReturns.filter { it.originalInvoiceNo.equals(invoice.invoiceNo, ignoreCase = true) }
        val productsByCode = current.products.associateBy { it.code.lowercase() }
        val lines = invoice.lines.mapNotNull { original ->
            val qty = requested[original.productCode] ?: requested.entries.firstOrNull { entry -> entry.key.equals(original.productCode, ignoreCase = true) }?.value ?: 0.0
            if (qty <= 0.0) return@mapNotNull null
            // Sums what earlier returns on this invoice already took back for this product, so
            // repeated returns can never exceed the sold quantity.
            val alreadyReturned = priorReturns.flatMap { it.lines }.filter { it.productCode.equals(original.productCode, ignoreCase = true) }.sumOf { it.quantity }
            val available = (original.quantity - alreadyReturned).coerceAtLeast(0.0)
            // The 0.0001 slack keeps rounding noise from rejecting a return of exactly the
            // remaining quantity.
            require(qty <= available + 0.0001) { "كمية المرتجع للصنف ${original.productName} تتجاوز المتاح (${round2(available)})." }
            // The line discount is shared pro rata: for a discount of 10 on 5 units, returning 2
            // gives 4.0; at a unit price of 25 the base is 46.0, at a VAT rate of 0.15 the VAT is
            // 6.9, and the line total is 52.9.
            val discountShare = if (original.quantity > 0.0) round2(original.discount * qty / original.quantity) else 0.0
            val taxableBase = round2((original.unitPrice * qty) - discountShare)
            val vat = round2(taxableBase * original.vatRate)
            SalesReturnLine(
                productCode = original.productCode,
                productName = original.productName,
                quantity = qty,
                unitPrice = original.unitPrice,
                vatRate = original.vatRate,
                vatAmount = vat,
                lineTotal = round2(taxableBase + vat)
            )
        }
        require(lines.isNotEmpty()) { "لا توجد بنود مرتجع صالحة." }
        val now = Instant.now()
        // The subtotal comes from the already rounded line totals minus their VAT, so subtotal
        // plus vatTotal matches total.
        val subtotal = round2(lines.sumOf { it.lineTotal - it.vatAmount })
        val vatTotal = round2(lines.sumOf { it.vatAmount })
        val total = round2(lines.sumOf { it.lineTotal })
        val salesReturn = SalesReturn(
            returnNo = newReference("POSRET", now),
            originalInvoiceNo = invoice.invoiceNo,
            returnDate = now.toString(),
            customerCode = invoice.customerCode,
            reason = reason.ifBlank { "مرتجع نقطة البيع" },
            subtotal = subtotal,
            vatTotal = vatTotal,
            total = total,
            status = "مكتمل",
            lines = lines
        )
        // Products missing from the snapshot add zero cost.
        val cogs = round2(lines.sumOf { line ->
            (productsByCode[line.productCode.lowercase()]?.cost ?: 0.0) * line.quantity
        })
        // Refunds go to the cashbox only when the invoice has at most 0.01 outstanding and its
        // payment method does not contain the credit-sale word; otherwise the customer account is
        // credited.
        val refundToCash = invoice.remainingAmount <= 0.01 && !invoice.paymentMethod.contains("آجل", ignoreCase = true)
        val creditAccount = if (refundToCash) CASHBOX_ACCOUNT_CODE else CUSTOMER_ACCOUNT_CODE
        val creditName = if (refundToCash) "الصندوق / البنك" else "العملاء"
        val journal = JournalEntry(
            entryNo = "JRN-" + salesReturn.returnNo,
            entryDate = now.toString(),
            description = "ترحيل مرتجع " + salesReturn.returnNo,
            source = "POS.Returns/Compose",
            sourceId = salesReturn.returnNo,
            status = "مرحل",
            lines = buildList {
                // Debits (total minus VAT) plus the VAT debit equal the single credit of total, so
                // the entry balances; the cost pair below balances on its own.
                add(JournalEntryLine(SALES_ACCOUNT_CODE, "مردودات المبيعات", round2(total - vatTotal), 0.0, "مرتجعات POS", salesReturn.returnNo))
                if (vatTotal > 0.0) add(JournalEntryLine(VAT_OUTPUT_ACCOUNT_CODE, "ضريبة القيمة المضافة - مخرجات", vatTotal, 0.0, "مرتجعات POS", salesReturn.returnNo))
                add(JournalEntryLine(creditAccount, creditName, 0.0, total, "مرتجعات POS", salesReturn.returnNo))
                if (cogs > 0.0) {
                    add(JournalEntryLine(INVENTORY_ACCOUNT_CODE, "المخزون", cogs, 0.0, "مرتجعات POS", salesReturn.returnNo))
                    add(JournalEntryLine(COGS_ACCOUNT_CODE, "تكلفة المبيعات", 0.0, cogs, "مرتجعات POS", salesReturn.returnNo))
                }
            }
        )
        // The dedupe keys are built from the device id and the return number, so replaying the
        // same return maps to the same keys.
        val specs = buildList {
            add(OperationSpec("SalesReturn", salesReturn.returnNo, "Upsert", JSONObject().put("salesReturn", salesReturn.toJson()), device.deviceId + ":return:" + salesReturn.returnNo))
            add(OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), device.deviceId + ":journal:return:" + salesReturn.returnNo))
            lines.forEach { line ->
                val product = productsByCode[line.productCode.lowercase()] ?: return@forEach
                // Each returned quantity is added to the product's snapshot stock; products not
                // found in the snapshot get no stock update.
                add(OperationSpec("Product", product.code, "Upsert", product.copy(quantity = product.quantity + line.quantity).toPayload()))
            }
        }
        return salesReturn to enqueueBatchAndSync(tenant, specs)
    }

    companion object {
        private const val CASHBOX_ACCOUNT_CODE = "1010"
        private const val CUSTOMER_ACCOUNT_CODE = "1020"
        private const val INVENTORY_ACCOUNT_CODE = "1100"
        private const val SALES_ACCOUNT_CODE = "4210"
        private const val VAT_OUTPUT_ACCOUNT_CODE = "2030"
        private const val COGS_ACCOUNT_CODE = "5000"

        // Current time in .NET ticks (100 ns units counted from 0001-01-01).
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        /**
         * Rounds to two decimals using kotlin.math.round, which sends exact halves to the even
         * neighbour.
         */
        private fun round2(value: Double) = kotlin.math.round(value * 100.0) / 100.0

        private fun round4(value: Double) = kotlin.math.round(value * 10000.0) / 10000.0
    }
}
