/*
 * Passes all nine filter and sort states on to clearFilters and adds no logic of its own.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.runtime.MutableState

internal fun ClearFiltersAction(
    stockFilter: MutableState<String>,
    categoryFilter: MutableState<String>,
    supplierFilter: MutableState<String>,
    brandFilter: MutableState<String>,
    imageFilter: MutableState<String>,
    barcodeFilter: MutableState<String>,
    typeFilter: MutableState<String>,
    priceFilter: MutableState<String>,
    productSort: MutableState<String>
) {
                // Every parameter is a MutableState<String>, so swapped arguments would still
                // compile; keep this order matched to clearFilters.
                clearFilters(stockFilter, categoryFilter, supplierFilter, brandFilter, imageFilter, barcodeFilter, typeFilter, priceFilter, productSort)
            }
