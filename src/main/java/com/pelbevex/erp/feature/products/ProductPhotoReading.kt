/*
 * Pairs an optional barcode with a list of labels; the barcode may be null.
 */
package com.pelbevex.erp.feature.products

data class ProductPhotoReading(
    val barcode: String?,
    val labels: List<String>,
)
