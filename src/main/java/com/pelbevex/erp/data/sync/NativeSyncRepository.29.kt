/*
 * Turns a checkout cart into a fully paid sales invoice, a matching posted journal entry and stock
 * updates, then hands them all to enqueueBatchAndSync as one batch. The method prices each line,
 * adds 15% VAT and rounds to cents. It then builds journal lines from the tenant's current
 * snapshot accounting settings and settles small rounding gaps. Monetary values go through round2,
 * which uses Math.rint, so halves round to even.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.model.SalesInvoiceLine
import com.pelbevex.erp.data.model.paymentRole
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

/**
 * The device identity is used only to build per-device operation keys for the invoice and journal.
 */
class NativeSyncRepository(private val device: DeviceIdentity) {
    /**
     * Returns the invoice together with whatever snapshot enqueueBatchAndSync produces after
     * queuing the batch. Lines with zero or negative quantity are dropped everywhere, and the sale
     * is always recorded as fully paid with no discount.
     */
    suspend fun createSalesInvoice(
        tenant: String,
        customer: Customer?,
        lines: List<Pair<Product, Double>>,
        paymentMethod: String,
        cashier: String,
        branch: String,
        prices: Map<String, Double>,
        invoiceNoOverride: String,
    ): Pair<SalesInvoice, NativeErpSnapshot> {
        // The first check rejects an empty cart; the second check, after filtering, rejects a cart
        // whose quantities are all non-positive.
        require(lines.isNotEmpty()) { "لا توجد أصناف في سلة البيع." }
        val now = Instant.now()
        // A blank override yields "AND-", the UTC time to the second, a dash and the first five
        // hex characters of a random UUID.
        val invoiceNo = invoiceNoOverride.ifBlank {
            "AND-" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                .withZone(ZoneOffset.UTC)
                .format(now) + "-" + UUID.randomUUID().toString().replace("-", "").take(5)
        }
        // Per-line net and VAT are rounded separately, so the invoice VAT total is the sum of
        // rounded line VATs, not 15% of the rounded subtotal.
        val invoiceLines = lines.filter { it.second > 0 }.map { (product, qty) ->
            val net = round2(qty * priceOf(prices, product))
            val vat = round2(net * 0.15)
            SalesInvoiceLine(
                productCode = product.code,
                arabicName = product.arabicName.ifBlank { product.englishName.ifBlank { product.code } },
                unit = product.unit,
                quantity = qty,
                unitPrice = priceOf(prices, product),
                discount = 0.0,
                vatRate = 0.15,
                vatAmount = vat,
                netTotal = round2(net + vat),
            )
        }
        require(invoiceLines.isNotEmpty()) { "لا توجد كمية صالحة في سلة البيع." }
        // The subtotal sums unrounded quantity times price and rounds once, so it can differ from
        // the sum of rounded line nets.
        val net = round2(invoiceLines.sumOf { it.quantity * it.unitPrice - it.discount })
        val vat = round2(invoiceLines.sumOf { it.vatAmount })
        val total = round2(net + vat)
        val invoice = SalesInvoice(
            invoiceNo = invoiceNo,
            createdAt = now.toString(),
            customerCode = customer?.code ?: "CASH",
            customerName = customer?.arabicName?.ifBlank { customer.englishName } ?: "عميل نقدي",
            paymentMethod = paymentMethod,
            cashier = cashier.ifBlank { "Android" },
            branch = branch,
            subtotal = net,
            discount = 0.0,
            vatTotal = vat,
            netTotal = total,
            paidAmount = total,
            balanceDue = 0.0,
            paymentStatus = "مدفوعة",
            lines = invoiceLines,
        )
        // The current snapshot supplies the accounting configuration and the cost data used for
        // perpetual inventory.
        val current = snapshot(tenant, false)
        val accounting = current.inventoryAccounting
        val journalLines = mutableListOf<JournalEntryLine>()
        // The payment account is debited with the full total, and its role is chosen from the
        // payment method.
        journalLines += jl(
            accounting.account(paymentRole(paymentMethod)), debit = total, credit = 0.0,
            center = "المبيعات", ref = invoice.invoiceNo,
        )
        // Revenue credits use unrounded price times quantity per product and are split by the
        // product's main category.
        lines.filter { it.second > 0 }.forEach { (product, qty) ->
            journalLines += jl(
                accounting.salesFor(product.mainCategory), debit = 0.0,
                credit = priceOf(prices, product) * qty,
                center = "المبيعات", ref = invoice.invoiceNo,
            )
        }
        if (vat > 0) journalLines += jl(
            accounting.account(AccountRole.VAT_OUT), debit = 0.0, credit = vat,
            center = "المبيعات", ref = invoice.invoiceNo,
        )
        // Cost of goods sold and inventory lines are posted only for perpetual inventory, as equal
        // debit/credit pairs per product, so they never change the imbalance.
        if (accounting.perpetual) {
            lines.filter { it.second > 0 }.forEach { (product, qty) ->
                val cost = round2(outgoingUnitCost(current, product, qty) * qty)
                if (cost > 0) {
                    journalLines += jl(
                        accounting.cogsFor(product.mainCategory), debit = cost, credit = 0.0,
                        center = "المبيعات", ref = invoice.invoiceNo,
                    )
                    journalLines += jl(
                        accounting.inventoryFor(product.mainCategory), debit = 0.0, credit = cost,
                        center = "المبيعات", ref = invoice.invoiceNo,
                    )
                }
            }
        }
        val debit = journalLines.sumOf { it.debit }
        val credit = journalLines.sumOf { it.credit }
        // The imbalance is rounded to cents before the window check, and halves go to even, so
        // round2(-0.005) is zero and needs no correction.
        val imbalance = round2(debit - credit)
        // تسوية فروق التقريب الصغيرة على أول سطر دائن.
        if (abs(imbalance) in 0.001..0.05) {
            // When there is no credit line at all, no correction is applied.
            val targetIndex = journalLines.indexOfFirst { it.credit > 0 }
            if (targetIndex >= 0) journalLines[targetIndex] = journalLines[targetIndex].copy(credit = round2(journalLines[targetIndex].credit + imbalance))
        }
        // The result of balanced replaces the list contents in place, and the journal entry
        // receives that list.
        val balancedSales = balanced(journalLines)
        journalLines.clear()
        journalLines.addAll(balancedSales)
        val journal = JournalEntry(
            entryNo = "JRN-S-${invoice.invoiceNo}",
            createdAt = now.toString(),
            description = "ترحيل فاتورة مبيعات ${invoice.invoiceNo}",
            moduleRef = "Sales/Compose",
            reference = invoice.invoiceNo,
            status = "مرحل",
            lines = journalLines,
        )
        // The invoice and journal operations carry keys built from the device id and invoice
        // number, so retrying the same sale produces the same keys.
        val ops = mutableListOf(
            OperationSpec("SalesInvoice", invoice.invoiceNo, "Upsert", JSONObject().put("invoice", invoice.toJson()), "${device.deviceId}:sale:${invoice.invoiceNo}"),
            OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "${device.deviceId}:journal:sale:${invoice.invoiceNo}"),
        )
        // Each product is upserted with its quantity reduced by the sold amount, starting from the
        // Product object passed in.
        lines.filter { it.second > 0 }.forEach { (product, qty) ->
            ops += OperationSpec("Product", product.code, "Upsert", product.copy(quantity = product.quantity - qty).toPayload())
        }
        return invoice to enqueueBatchAndSync(tenant, ops)
    }

    private fun priceOf(prices: Map<String, Double>, product: Product): Double {
        // A missing, zero or negative price entry falls back to the product's retail price.
        return prices[product.code]?.takeIf { it > 0 } ?: product.retailPrice
    }

    companion object {
        // عدد Ticks بتوقيت .NET (وحدات 100 نانوثانية منذ 0001-01-01).
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10000L + 621355968000000000L

        /**
         * For example, round2(0.125) gives 0.12, because rint rounds 12.5 to the even 12.
         */
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    }
}
