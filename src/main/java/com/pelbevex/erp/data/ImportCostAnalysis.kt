/*
 * Pairs an import shipment with its additional-cost rate and the landed cost that results.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.ImportShipment

data class ImportCostAnalysis(
    val shipment: ImportShipment,
    val additionalCostRate: Double,
    val landedCost: Double,
)
