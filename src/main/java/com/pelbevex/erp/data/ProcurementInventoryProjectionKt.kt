/*
 * Extends ProcurementInventoryProjection with two snapshot analyses. purchaseCosts spreads each
 * invoice's expenses over its lines to give landed totals and unit costs. holdingCosts applies the
 * HoldingCostAssumptions rates to each product's stock value. Both only read the snapshot and are
 * independent of each other.
 */
@file:JvmName("ProcurementInventoryProjectionKt")

package com.pelbevex.erp.data

import com.pelbevex.erp.data.sync.NativeErpSnapshot

/**
 * Allocates each invoice's expenses across its lines in proportion to line value.
 * Zero goods totals or zero quantities yield zero rather than a division.
 */
fun ProcurementInventoryProjection.purchaseCosts(snapshot: NativeErpSnapshot): List<PurchaseCostLineAnalysis> =
    snapshot.purchaseInvoices.flatMap { invoice ->
        val goodsTotal = invoice.lines.sumOf { it.quantity * it.unitCost }
        invoice.lines.map { line ->
            val goodsValue = line.quantity * line.unitCost
            // Example: lines worth 300 and 100 with expenses of 40 get shares of 0.75 and 0.25, so
            // 30 and 10 are allocated. If the first line has 3 units, it lands at 330, or 110 per
            // unit.
            val share = if (goodsTotal <= 0.000001) 0.0 else goodsValue / goodsTotal
            val allocated = invoice.expensesTotal * share
            val landed = goodsValue + allocated
            PurchaseCostLineAnalysis(invoice.invoiceNo, invoice.supplierName, line.productCode,
                line.productName, line.quantity, goodsValue, allocated, landed,
                if (line.quantity <= 0.000001) 0.0 else landed / line.quantity)
        }
    }.sortedWith(compareByDescending<PurchaseCostLineAnalysis> { it.invoiceNo }.thenBy { it.productName })

/** Carrying-cost estimate per product; products without inventory value are left out. */
fun ProcurementInventoryProjection.holdingCosts(
    snapshot: NativeErpSnapshot,
    assumptions: HoldingCostAssumptions = HoldingCostAssumptions()
): List<InventoryHoldingCostAnalysis> =
    snapshot.products.map { product ->
        val value = product.quantity.coerceAtLeast(0.0) * product.cost.coerceAtLeast(0.0)
        InventoryHoldingCostAnalysis(product.code, product.arabicName.ifBlank { product.englishName.ifBlank { product.code } },
            value,
            value * assumptions.totalAnnualRate,
            value * assumptions.totalAnnualRate / 12.0,
            value * assumptions.storageRate,
            value * assumptions.insuranceRate,
            value * assumptions.shrinkageRate,
            value * assumptions.obsolescenceRate,
            value * assumptions.capitalRate)
    }.filter { it.inventoryValue > 0.0001 }.sortedByDescending { it.annualHoldingCost }
