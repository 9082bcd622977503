/*
 * Turns a point-of-sale cart into a priced sales invoice, a balanced journal entry and a payment
 * record, then passes them, with per-product stock updates, to enqueueBatchAndSync as one batch of
 * operations. createPosSale works strictly in order: it validates lines and payments, prices each
 * line with a fixed 15% VAT, adds an optional delivery line, totals the invoice and checks
 * payments against that total. It then derives the postings and operations from the same figures.
 * Amounts pass through round2 at each step, so the invoice, journal and payment record all carry
 * the same rounded totals.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.model.PosPaymentRecord
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.model.SalesInvoiceLine
import java.time.Instant
import org.json.JSONObject

/**
 * Keeps only the device identity, whose deviceId prefixes the idempotency keys of the invoice and
 * journal operations, so those keys are fixed per device and invoice number.
 */
class NativeSyncRepository(
    private val device: DeviceIdentity
) {
    companion object {
        /**
         * Rounds to two decimals with Math.rint, which breaks ties to the even neighbour. For
         * example, 0.125 becomes 12.5, then 12, then 0.12, not 0.13.
         */
        private fun round2(value: Double) = Math.rint(value * 100.0) / 100.0
        private fun round4(value: Double) = Math.rint(value * 10000.0) / 10000.0
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L
    }

    // Validates the cart and payments, builds the invoice, journal entry and payment
    // record, and queues them together with the stock updates for sync.
    suspend fun createPosSale(
        tenant: String,
        customer: Customer?,
        lines: List<PosSaleLineRequest>,
        payments: List<PosPaymentSplit>,
        cashier: String,
        branch: String,
        completedHeldSale: PosHeldSale?,
        deliveryFee: Double,
    ): Pair<SalesInvoice, NativeErpSnapshot> {
        // Lines with zero or negative quantity are dropped silently rather than rejected. Only the
        // remaining lines are priced, costed and deducted from stock.
        val validLines = lines.filter { it.quantity > 0 }
        require(validLines.isNotEmpty()) { "لا توجد أصناف في سلة نقطة البيع." }
        require(
            validLines.all { line ->
                line.discount >= 0 &&
                    line.discount <= line.product.retailPrice * line.quantity
            },
        ) { "قيمة الخصم غير صالحة." }
        require(payments.all { line -> line.amount >= 0.0 }) {
            "قيمة الدفع لا يمكن أن تكون سالبة."
        }

        // One Instant supplies the invoice number and every date field, so the invoice, journal
        // and payment record share one timestamp.
        val now = Instant.now()
        val invoiceNo = newReference("POS", now)
        // Worked example: quantity 3 at 12.50 with discount 2.50 gives net 37.50, subtotal 35.00,
        // VAT 5.25 and lineTotal 40.25.
        val invoiceLines = validLines.map { line ->
            val net = round2(line.quantity * line.product.retailPrice)
            val discount = round2(line.discount.coerceAtMost(net))
            val subtotal = round2(net - discount)
            val vat = round2(subtotal * 0.15)
            SalesInvoiceLine(
                itemCode = line.product.code,
                itemName = line.product.arabicName
                    .ifBlank { line.product.englishName.ifBlank { line.product.code } },
                unit = line.unit.ifBlank { line.product.saleUnit.orEmpty().ifBlank { line.product.unit } },
                quantity = line.quantity,
                unitPrice = line.product.retailPrice,
                discount = discount,
                vatRate = 0.15,
                vatAmount = vat,
                lineTotal = round2(subtotal + vat),
            )
        }
        // A negative fee is treated as zero. A fee of 0.001 or less adds no line at all.
        val normalizedDeliveryFee = round2(deliveryFee.coerceAtLeast(0.0))
        // The delivery line is taxed at 15% like any item, but it has no product, so it adds no
        // cost of sales and no stock update. A fee of 10 gives VAT 1.50 and lineTotal 11.50.
        val deliveryLine = normalizedDeliveryFee.takeIf { it > 0.001 }?.let { fee ->
            val vat = round2(fee * 0.15)
            SalesInvoiceLine(
                itemCode = "POS-DELIVERY",
                itemName = "رسوم توصيل",
                unit = "خدمة",
                quantity = 1.0,
                unitPrice = fee,
                discount = 0.0,
                vatRate = 0.15,
                vatAmount = vat,
                lineTotal = round2(fee + vat),
            )
        }
        val allInvoiceLines = if (deliveryLine != null) invoiceLines + deliveryLine else invoiceLines
        // Invoice totals are recomputed from all lines, delivery included. With the examples
        // above, subtotal is 35.00 + 10.00 = 45.00, VAT is 6.75 and total is 51.75.
        val subtotal = round2(allInvoiceLines.sumOf { it.quantity * it.unitPrice - it.discount })
        val discountTotal = round2(allInvoiceLines.sumOf { it.discount })
        val vatTotal = round2(allInvoiceLines.sumOf { it.vatAmount })
        val total = round2(subtotal + vatTotal)
        // Splits of 0.0001 or less are ignored for the paid sum, the label and the stored payment
        // lines.
        val normalizedPayments = payments.filter { line -> line.amount > 0.0001 }
        val paid = round2(normalizedPayments.sumOf { line -> line.amount })
        // Overpayment is refused beyond a 0.01 tolerance, so no change is computed here.
        require(paid <= total + 0.01) { "مبلغ الدفع أكبر من إجمالي الفاتورة." }
        val remaining = round2(maxOf(0.0, total - paid))
        // A sale that leaves more than 0.01 unpaid needs a real customer. A cash sale falls back
        // to customer code CASH.
        require(remaining <= 0.01 || customer != null) {
            "البيع الآجل أو الجزئي يتطلب اختيار عميل."
        }
        // With payments of 40 against 51.75, remaining is 11.75. The label is then each method
        // with its amount, joined by " + ", and it ends with the credit marker.
        val paymentMethodLabel = when {
            normalizedPayments.isEmpty() -> "آجل"
            normalizedPayments.size == 1 && remaining <= 0.01 -> normalizedPayments.first().method
            remaining > 0.01 -> normalizedPayments.joinToString(" + ") { "${it.method} ${formatPlain(it.amount)}" } +
                " + آجل"
            else -> normalizedPayments.joinToString(" + ") { "${it.method} ${formatPlain(it.amount)}" }
        }
        // Status uses the same 0.01 tolerance: fully paid, partly paid, or nothing paid.
        val status = when {
            remaining <= 0.01 -> "مدفوعة"
            paid > 0.01 -> "جزئية"
            else -> "آجل"
        }
        val invoice = SalesInvoice(
            invoiceNo = invoiceNo,
            invoiceDate = now.toString(),
            customerCode = customer?.code ?: "CASH",
            customerName = customer?.arabicName?.ifBlank { customer.englishName } ?: "عميل نقدي",
            paymentMethod = paymentMethodLabel,
            cashier = cashier.ifBlank { "Android POS" },
            branch = branch,
            subtotal = subtotal,
            discountTotal = discountTotal,
            vatTotal = vatTotal,
            total = total,
            paid = paid,
            remaining = remaining,
            status = status,
            lines = allInvoiceLines,
        )
        // Cost of sales uses product.cost over the valid item lines only. The delivery line
        // contributes nothing.
        val cogs = round2(validLines.sumOf { it.product.cost * it.quantity })
        // The entry balances because paid plus remaining equals total, which equals subtotal plus
        // VAT. In the example, debits 40 + 11.75 match credits 45 + 6.75, and the cost lines
        // offset each other.
        val journalLines = buildList {
            if (paid > 0.01) {
                add(
                    JournalEntryLine(
                        accountCode = "1010",
                        accountName = "الصندوق / البنك",
                        debit = paid,
                        credit = 0.0,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
            if (remaining > 0.01) {
                add(
                    JournalEntryLine(
                        accountCode = "1020",
                        accountName = "العملاء",
                        debit = remaining,
                        credit = 0.0,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
            // The sales credit is the net subtotal after discounts. It includes the delivery fee,
            // so the fee is never posted apart from sales.
            add(
                JournalEntryLine(
                    accountCode = "4000",
                    accountName = "المبيعات",
                    debit = 0.0,
                    credit = subtotal,
                    description = "نقاط البيع",
                    costCenter = invoiceNo,
                ),
            )
            if (vatTotal > 0) {
                add(
                    JournalEntryLine(
                        accountCode = "2030",
                        accountName = "ضريبة القيمة المضافة - مخرجات",
                        debit = 0.0,
                        credit = vatTotal,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
            // Cost of sales and inventory are posted as an equal pair, and only when cost is
            // positive.
            if (cogs > 0) {
                add(
                    JournalEntryLine(
                        accountCode = "5000",
                        accountName = "تكلفة المبيعات",
                        debit = cogs,
                        credit = 0.0,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
                add(
                    JournalEntryLine(
                        accountCode = "1100",
                        accountName = "المخزون",
                        debit = 0.0,
                        credit = cogs,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
        }
        // The entry number and reference both come from the invoice number, which ties the journal
        // to its invoice.
        val journal = JournalEntry(
            entryNo = "JRN-POS-$invoiceNo",
            entryDate = now.toString(),
            description = "ترحيل فاتورة نقطة بيع $invoiceNo",
            source = "POS/Compose",
            reference = invoiceNo,
            status = "مرحل",
            lines = journalLines,
        )
        // The payment record stores only the filtered splits. Its total, paid, remaining and
        // status repeat the invoice's values.
        val payment = PosPaymentRecord(
            paymentNo = "PAY-$invoiceNo",
            invoiceNo = invoiceNo,
            createdAt = now.toString(),
            invoiceTotal = total,
            paid = paid,
            remaining = remaining,
            status = status,
            lines = normalizedPayments,
        )

        // The order is invoice, journal, payment, then stock updates and the optional removal of a
        // held sale. Every item goes out in the same batch.
        val operations = buildList {
            add(
                OperationSpec(
                    entityName = "SalesInvoice",
                    entityId = invoiceNo,
                    operationType = "Upsert",
                    payload = JSONObject().put("invoice", invoice.toJson()),
                    idempotencyKey = "${device.deviceId}:pos-sale:$invoiceNo",
                ),
            )
            add(
                OperationSpec(
                    entityName = "JournalEntry",
                    entityId = journal.entryNo,
                    operationType = "Upsert",
                    payload = journal.toJson(),
                    idempotencyKey = "${device.deviceId}:journal:pos:$invoiceNo",
                ),
            )
            // Unlike the invoice and journal keys, this key has no device prefix. It depends only
            // on the payment number.
            add(
                OperationSpec(
                    entityName = "FeatureOperation",
                    entityId = "PosPayments:${payment.paymentNo}",
                    operationType = "Upsert",
                    payload = featureOperationPayload(
                        featureKey = "مدفوعات POS",
                        operationType = "Upsert",
                        fields = payment.toFields(),
                        referenceNo = payment.paymentNo,
                    ),
                    idempotencyKey = "pos-payment:${payment.paymentNo}",
                ),
            )
            // The new stock level is the product's quantity as carried in the line minus the sold
            // quantity. No idempotency key is supplied.
            validLines.forEach { line ->
                add(
                    OperationSpec(
                        entityName = "Product",
                        entityId = line.product.code,
                        operationType = "Upsert",
                        payload = line.product
                            .copy(quantity = line.product.quantity - line.quantity)
                            .toPayload(),
                    ),
                )
            }
            // When the sale completes a held sale, a Delete is queued for it. Its key combines the
            // hold number and the new invoice number.
            completedHeldSale?.let { held ->
                add(
                    OperationSpec(
                        entityName = "FeatureOperation",
                        entityId = "PosHeldSales:${held.holdNo}",
                        operationType = "Delete",
                        payload = featureOperationPayload(
                            featureKey = "فواتير POS المعلقة",
                            operationType = "Delete",
                            fields = held.toFields(),
                            referenceNo = held.holdNo,
                        ),
                        idempotencyKey = "pos-hold-complete:${held.holdNo}:$invoiceNo",
                    ),
                )
            }
        }
        // The caller receives the built invoice together with the snapshot returned after the
        // batch is queued.
        return invoice to enqueueBatchAndSync(tenant, operations)
    }

}
