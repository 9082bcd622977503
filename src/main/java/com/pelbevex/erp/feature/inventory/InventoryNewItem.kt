/*
 * Quick-add item state holding a barcode and a camera flag, defaulting off.
 */
package com.pelbevex.erp.feature.inventory

internal data class InventoryNewItem(
        val barcode: String = "",
        val camera: Boolean = false
)
