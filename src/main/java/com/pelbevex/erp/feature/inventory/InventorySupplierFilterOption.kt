/*
 * Pairs a supplier filter's display label with the set of alternative names it covers.
 */
package com.pelbevex.erp.feature.inventory

private data class InventorySupplierFilterOption(
        val label: String,
        val aliases: Set<String>
)
