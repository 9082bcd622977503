/*
 * Turns a supplier stat into a click action that passes its name to the filter callback.
 */
package com.pelbevex.erp.feature.products

private class SupplierFilterClick(
    private val onOpenSupplierFilter: (String) -> Unit,
    private val stat: ProductSupplierStat
) : () -> Unit {
    override fun invoke() {
        onOpenSupplierFilter(stat.name)
    }
}
