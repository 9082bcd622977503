/*
 * Derives decision tables from a NativeErpSnapshot without changing it. quantities reconciles each
 * product's stock against purchase and sales document lines. purchaseExpenses summarises invoices
 * that carry expenses, and imports wraps shipments with their cost figures. The three functions
 * share no state, so they can be called in any order, and each sorts its rows so the largest
 * figures come first.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlin.math.max

/** Read-only projections for procurement and inventory decisions, built from the native ERP snapshot. */
object ProcurementInventoryProjection {
    fun quantities(snapshot: NativeErpSnapshot): List<QuantityAnalysis> {
        // All document lines are flattened once, then rescanned for every product. Product codes
        // match case-insensitively.
        val purchaseLines = snapshot.purchaseInvoices.flatMap { it.lines }
        val purchaseReturnLines = snapshot.purchaseReturns.flatMap { it.lines }
        val saleLines = snapshot.salesInvoices.flatMap { it.lines }
        val saleReturnLines = snapshot.salesReturns.flatMap { it.lines }
        return snapshot.products.map { product ->
            val productPurchaseLines = purchaseLines.filter { it.productCode.equals(product.code, ignoreCase = true) }
            val purchased = productPurchaseLines.sumOf { it.quantity }
            // This is a weighted average over purchase lines only, and it falls back to the
            // product's stored cost when nothing was bought. Example: 4 units at 10 and 6 at 15
            // give (40 + 90) / 10 = 13.
            val averageCost = if (purchased <= 0.0) {
                product.cost
            } else {
                productPurchaseLines.sumOf { it.quantity * it.unitCost } / purchased
            }
            val returnedToSupplier = purchaseReturnLines
                .filter { it.productCode.equals(product.code, ignoreCase = true) }
                .sumOf { it.quantity }
            val sold = saleLines
                .filter { it.productCode.equals(product.code, ignoreCase = true) }
                .sumOf { it.quantity }
            val returnedByCustomers = saleReturnLines
                .filter { it.productCode.equals(product.code, ignoreCase = true) }
                .sumOf { it.quantity }
            // Sold minus customer returns is floored at zero, as is the shortfall against on-hand
            // stock. Example: sold 10, returned 2 and on hand 5 give 8 and a suggested quantity of
            // 3, while on hand 9 gives 0.
            val openCustomerExposure = max(0.0, sold - returnedByCustomers)
            val requirement = max(0.0, openCustomerExposure - product.quantity)
            QuantityAnalysis(
                productCode = product.code,
                productName = product.arabicName.ifBlank { product.englishName.ifBlank { product.code } },
                onHand = product.quantity,
                purchasedQuantity = purchased,
                purchaseReturnQuantity = returnedToSupplier,
                soldQuantity = sold,
                salesReturnQuantity = returnedByCustomers,
                weightedPurchaseCost = averageCost,
                suggestedQuantity = requirement
            )
        }.sortedByDescending { it.suggestedQuantity }
    }

    /**
     * Only invoices with expenses above a small tolerance are kept. A non-positive subtotal gives
     * a rate of 0 instead of a division.
     */
    fun purchaseExpenses(snapshot: NativeErpSnapshot): List<PurchaseExpenseAnalysis> =
        snapshot.purchaseInvoices.filter { it.expensesTotal > 0.0001 }.map { invoice ->
            PurchaseExpenseAnalysis(
                invoiceNo = invoice.invoiceNo,
                supplierName = invoice.supplierName,
                subtotal = invoice.subtotal,
                expenses = invoice.expensesTotal,
                expenseRate = if (invoice.subtotal <= 0.0) 0.0 else invoice.expensesTotal / invoice.subtotal,
                landedSubtotal = invoice.subtotal + invoice.expensesTotal
            )
        }.sortedByDescending { it.expenses }

    /**
     * The shipment's own rate and landed cost are copied unchanged, and the newest shipment dates
     * come first.
     */
    fun imports(snapshot: NativeErpSnapshot): List<ImportCostAnalysis> =
        snapshot.importShipments.map { shipment ->
            ImportCostAnalysis(
                shipment = shipment,
                additionalCostRate = shipment.additionalCostRate,
                landedCost = shipment.landedCost
            )
        }.sortedByDescending { it.shipment.shipmentDate }
}
