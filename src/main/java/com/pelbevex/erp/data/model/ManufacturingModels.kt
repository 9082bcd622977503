/*
 * Builds one report row per order by joining orders to BOM components on the product code and to
 * cost elements on the costing theory. Product codes are trimmed and upper-cased on both sides, so
 * " ab1" matches "AB1".
 */
package com.pelbevex.erp.data.model

/** Standard BOM unit cost summed per trimmed, upper-cased product code. */
fun bomUnitCostByProduct(components: List<ManufacturingBomComponent>): Map<String, Double> =
    components
        .groupBy { it.productCode.trim().uppercase() }
        .mapValues { (_, rows) -> rows.sumOf { it.standardLineCost } }

/** One report row per order, newest order number first. */
fun manufacturingOrderReports(
    orders: List<ManufacturingOrder>,
    components: List<ManufacturingBomComponent>,
    elements: List<ManufacturingCostElement>
): List<ManufacturingOrderReportRow> {
    val unitCosts = bomUnitCostByProduct(components)
    // The sort compares order numbers as strings, so "9" comes before "10" in descending order.
    return orders.map { order ->
        val theoryElements = elements.filter {
            // Each order rescans the full element list, so work grows with orders times elements.
            it.costingTheory.equals(order.costingTheory, ignoreCase = true)
        }
        // An order whose product has no BOM rows still gets a row, with a unit cost of 0.0.
        ManufacturingOrderReportRow(
            order = order,
            bomUnitCost = unitCosts[order.productCode.trim().uppercase()] ?: 0.0,
            costElementStandard = theoryElements.sumOf { it.standardAmount },
            costElementActual = theoryElements.sumOf { it.actualAmount }
        )
    }.sortedByDescending { it.order.orderNo }
}
