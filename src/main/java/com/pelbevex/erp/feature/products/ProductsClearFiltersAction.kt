/*
 * Bundles the nine products-screen filter states, the sort state among them, into a no-argument
 * callback, so one invoke hands them all to ProductsScreen.clearFilters.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.runtime.MutableState

internal class ProductsClearFiltersAction(
    private val stockFilter: MutableState<String>,
    private val categoryFilter: MutableState<String>,
    private val supplierFilter: MutableState<String>,
    private val brandFilter: MutableState<String>,
    private val imageFilter: MutableState<String>,
    private val barcodeFilter: MutableState<String>,
    private val typeFilter: MutableState<String>,
    private val priceFilter: MutableState<String>,
    private val productSort: MutableState<String>
) : () -> Unit {
    /**
     * The arguments keep the constructor's order, and clearFilters gets these same state objects,
     * so anything it sets lands in the states the screen reads.
     */
    override fun invoke() {
        clearFilters(
            stockFilter, categoryFilter, supplierFilter, brandFilter, imageFilter,
            barcodeFilter, typeFilter, priceFilter, productSort
        )
    }
}
