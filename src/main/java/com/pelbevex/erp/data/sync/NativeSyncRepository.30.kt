/*
 * Turns a purchase draft into a priced invoice, a double-entry journal entry and updated product
 * costs and stock, then queues all of them as one sync batch. Invoice totals are rounded to cents
 * first. Journal lines then spread the extra expenses over line costs, in proportion to each
 * line's value, using the inventory accounting rules from the tenant's current snapshot. Product
 * upserts reuse that same expense ratio, so stock value and journal values agree. The invoice and
 * its journal entry share one reference and one accounting date.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.PurchaseInvoiceLine
import com.pelbevex.erp.data.model.Supplier
import java.time.Instant
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.round

class NativeSyncRepository(private val device: DeviceIdentity) {
    // Validates the purchase draft, builds the invoice and its journal entry,
    // and queues them together with the product cost updates for sync.
    suspend fun createPurchaseInvoice(
        tenant: String,
        supplier: Supplier,
        lines: List<PurchaseDraftLine>,
        expenses: Double,
        paid: Double,
        supplierInvoiceNo: String,
        supplierInvoiceDate: String,
        source: String,
        scanConfidence: Int,
        scanWarnings: List<String>,
    ): Pair<PurchaseInvoice, NativeErpSnapshot> {
        // Both checks throw IllegalArgumentException before any value is computed or queued.
        require(lines.isNotEmpty()) { "لا توجد أصناف في فاتورة الشراء." }
        require(expenses >= 0.0 && paid >= 0.0) { "المصروفات والمدفوع لا يمكن أن تكون سالبة." }
        val today = Instant.now()
        val invoiceNo = newReference("PINV", today)
        // Lines with zero or negative quantity, or negative cost, are dropped silently. For
        // example, 3 units at 10 with VAT 0.15 give a line value of 30, VAT 4.5 and a line total
        // of 34.5.
        val invoiceLines = lines.filter { it.quantity > 0.0 && it.unitCost >= 0.0 }.map {
            val lineValue = round2(it.quantity * it.unitCost)
            val vatRate = it.vatRate.coerceAtLeast(0.0)
            val vatAmount = round2(lineValue * vatRate)
            val item = it.product
            PurchaseInvoiceLine(
                itemCode = item.code,
                itemName = item.arabicName.ifBlank { item.englishName.ifBlank { item.code } },
                unitName = it.unit.ifBlank { item.purchaseUnit?.takeIf { unit -> unit.isNotBlank() } ?: item.baseUnit?.takeIf { unit -> unit.isNotBlank() } ?: item.unit },
                quantity = it.quantity,
                unitCost = it.unitCost,
                vatRate = vatRate,
                vatAmount = vatAmount,
                lineTotal = round2(lineValue + vatAmount)
            )
        }
        // This also rejects drafts whose lines all fell to the filter above.
        require(invoiceLines.isNotEmpty()) { "لا توجد كمية صالحة في فاتورة الشراء." }
        val subtotal = round2(invoiceLines.sumOf { it.quantity * it.unitCost })
        val vatTotal = round2(invoiceLines.sumOf { it.vatAmount })
        val total = round2(subtotal + expenses + vatTotal)
        // Overpayment is capped at the total. With subtotal 100, expenses 10 and VAT 15, the total
        // is 125, so a payment of 200 is recorded as 125 with nothing remaining.
        val paidClean = round2(paid.coerceAtMost(total))
        // The pattern checks only the shape of the date, not whether it is a real calendar date.
        // Anything else becomes empty.
        val supplierDateSafe = supplierInvoiceDate.trim().takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }.orEmpty()
        // A valid supplier date is posted at midnight UTC. Otherwise the current instant is used.
        val accountingIso = if (supplierDateSafe.isNotBlank()) "${supplierDateSafe}T00:00:00Z" else today.toString()
        val invoice = PurchaseInvoice(
            invoiceNo = invoiceNo,
            dateIso = accountingIso,
            supplierCode = supplier.code,
            supplierName = supplier.arabicName.ifBlank { supplier.englishName.ifBlank { supplier.code } },
            subtotal = subtotal,
            expenses = round2(expenses),
            vatAmount = vatTotal,
            totalCost = total,
            paidAmount = paidClean,
            remainingAmount = round2(max(0.0, total - paidClean)),
            status = when {
                // When the total is 0, paidClean is also 0, so this first branch is taken.
                paidClean >= total -> "مدفوعة"
                paidClean > 0.0 -> "جزئية"
                else -> "غير مسددة"
            },
            lines = invoiceLines,
            supplierInvoiceNo = supplierInvoiceNo.trim(),
            supplierInvoiceDate = supplierDateSafe,
            sourceFile = source.trim(),
            scanConfidence = scanConfidence.coerceIn(-1, 100),
            scanWarnings = scanWarnings.filter { it.isNotBlank() }.distinct().take(24)
        )
        val currentSnapshot = snapshot(tenant, refresh = false)
        val rules = currentSnapshot.inventoryAccounting
        val lineCostTotal = subtotal.takeIf { it > 0.0 } ?: 0.0
        // Expenses are spread in proportion to line value. Expenses of 10 on a subtotal of 100
        // give a ratio of 0.1, so a 3 × 10 line carries a cost of 33.
        val expenseAllocationRatio = if (lineCostTotal > 0.0) expenses / lineCostTotal else 0.0
        val baseLines = mutableListOf<JournalEntryLine>()
        // This repeats the invoice-line filter, so the journal covers exactly the invoiced lines.
        lines.filter { it.quantity > 0.0 && it.unitCost >= 0.0 }.forEach { draft ->
            val lineCost = draft.quantity * draft.unitCost * (1.0 + expenseAllocationRatio)
            if (rules.perpetual) {
                val item = draft.product
                // The conversion factor applies only when the draft is bought in the purchase unit
                // and that unit differs from the base unit. Otherwise quantities are already in
                // base units.
                val conversion = if (item.multiUnitEnabled && item.conversionFactor > 0.0 && draft.unit.trim().equals(item.purchaseUnit?.trim().orEmpty(), ignoreCase = true) && !draft.unit.trim().equals(item.baseUnit?.trim().orEmpty().ifBlank { item.unit.trim() }, ignoreCase = true)) item.conversionFactor else 1.0
                val baseQty = draft.quantity * conversion
                // Under standard costing, stock is valued at the product's cost, and the gap goes
                // to price difference. With standard cost 9 and base quantity 3, inventory gets
                // 27, and the landed 33 leaves a price-difference debit of 6. A negative gap is
                // posted as a credit.
                val standard = rules.costingFor(item.mainCategory) == "STANDARD" && item.cost > 0.0
                val inventoryValue = if (standard) baseQty * item.cost else lineCost
                baseLines += jl(rules.inventoryFor(item.mainCategory), inventoryValue, 0.0, "المشتريات", invoice.invoiceNo)
                val difference = lineCost - inventoryValue
                if (kotlin.math.abs(difference) > 0.004) {
                    baseLines += if (difference > 0) jl(rules.account(AccountRole.PRICE_DIFFERENCE), difference, 0.0, "المشتريات", invoice.invoiceNo) else jl(rules.account(AccountRole.PRICE_DIFFERENCE), 0.0, -difference, "المشتريات", invoice.invoiceNo)
                }
            } else {
                // Under periodic rules, the whole landed cost is debited to purchases instead of
                // inventory.
                baseLines += jl(rules.account(AccountRole.PURCHASES), lineCost, 0.0, "المشتريات", invoice.invoiceNo)
            }
        }
        if (vatTotal > 0.0) {
            baseLines += jl(rules.account(AccountRole.VAT_IN), vatTotal, 0.0, "المشتريات", invoice.invoiceNo)
        }
        if (paidClean > 0.0) {
            // The paid part is credited to cash and the unpaid remainder to payables. Together
            // they equal the invoice total.
            baseLines += jl(rules.account(AccountRole.CASH), 0.0, paidClean, "المشتريات", invoice.invoiceNo)
        }
        if (invoice.remainingAmount > 0.0) {
            baseLines += jl(rules.account(AccountRole.PAYABLE), 0.0, invoice.remainingAmount, "المشتريات", invoice.invoiceNo)
        }
        // Tiny cent drift between credits and debits is absorbed into the first debit line.
        val drift = round2(baseLines.sumOf { it.credit } - baseLines.sumOf { it.debit })
        // If credits total 125 and debits total 124.99, the drift is 0.01 and is added to the
        // first debit line. Gaps larger than 0.05 are left for balanced to handle.
        if (drift.absoluteValue in 0.001..0.050) {
            val index = baseLines.indexOfFirst { it.debit > 0.0 }
            if (index >= 0) baseLines[index] = baseLines[index].copy(debit = round2(baseLines[index].debit + drift))
        }
        // The result replaces the contents of the same list that the journal entry holds.
        val balancedPurchase = balanced(baseLines)
        baseLines.clear()
        baseLines.addAll(balancedPurchase)
        val journal = JournalEntry(
            entryNo = "JRN-P-${invoice.invoiceNo}",
            dateIso = accountingIso,
            description = "ترحيل فاتورة شراء ${invoice.invoiceNo}" + if (invoice.supplierInvoiceNo.isNotBlank()) " / فاتورة المورد ${invoice.supplierInvoiceNo}" else "",
            source = if (source.equals("camera", true)) "Purchases/CameraScan" else "Purchases/Compose",
            reference = invoice.invoiceNo,
            status = "مرحل",
            lines = baseLines
        )
        // Each spec's fifth argument combines the device id, the record kind and the invoice
        // number. The product specs below pass no such argument.
        val specs = mutableListOf(
            OperationSpec("PurchaseInvoice", invoice.invoiceNo, "Upsert", invoice.toJson(), "${device.deviceId}:purchase:${invoice.invoiceNo}"),
            OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "${device.deviceId}:journal:purchase:${invoice.invoiceNo}")
        )
        lines.filter { it.quantity > 0.0 && it.unitCost >= 0.0 }.forEach { draft ->
            val item = draft.product
            // Here the factor also requires a non-blank purchase unit that differs from the base
            // unit. The draft unit must match that purchase unit.
            val conversion = if (item.multiUnitEnabled && item.conversionFactor > 0.0 && item.purchaseUnit?.trim().orEmpty().isNotBlank() && !item.purchaseUnit?.trim().orEmpty().equals(item.baseUnit?.trim().orEmpty().ifBlank { item.unit.trim() }, ignoreCase = true) && draft.unit.trim().equals(item.purchaseUnit?.trim().orEmpty(), ignoreCase = true)) item.conversionFactor else 1.0
            val baseQty = draft.quantity * conversion
            // The landed cost is spread over base units. For example, 2 boxes at 12 with a ratio
            // of 0.1 and a factor of 6 give 12 base units at 2.2 each.
            val landedBaseUnitCost = if (baseQty > 0.0) draft.quantity * draft.unitCost * (1.0 + expenseAllocationRatio) / baseQty else 0.0
            val method = rules.costingFor(item.mainCategory)
            val newQty = item.quantity + baseQty
            val newCost = when {
                method == "STANDARD" && item.cost > 0.0 -> item.cost
                landedBaseUnitCost <= 0.0 -> item.cost
                // This is a weighted average of existing and incoming stock. Ten units at 5 plus 3
                // units at 6 give 68 / 13, which rounds to 5.2308.
                item.quantity > 0.0 && item.cost > 0.0 && newQty > 0.0 -> round4(((item.quantity * item.cost) + (baseQty * landedBaseUnitCost)) / newQty)
                else -> round4(landedBaseUnitCost)
            }
            specs += OperationSpec("Product", item.code, "Upsert", item.copy(cost = newCost, quantity = newQty).toPayload())
        }
        // Everything goes in one batch. The caller receives the invoice paired with the snapshot
        // this call returns.
        val result = enqueueBatchAndSync(tenant, specs)
        return invoice to result
    }

    companion object {
        private const val DOT_NET_EPOCH_TICKS = 621355968000000000L
        /**
         * Milliseconds times 10,000 gives 100-nanosecond ticks, shifted by the constant offset.
         */
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + DOT_NET_EPOCH_TICKS
        /**
         * kotlin.math.round breaks ties toward the even integer, so 0.125 becomes 12.5, which
         * rounds to 12, giving 0.12.
         */
        private fun round2(value: Double): Double = round(value * 100.0) / 100.0
        private fun round4(value: Double): Double = round(value * 10_000.0) / 10_000.0
    }
}
