/*
 * Holds one category's editable layout: order, image scale and offsets, header colour and fit.
 */
package com.pelbevex.erp.feature.store

internal data class CategoryLayoutDraft(
    val key: String,
    val sortOrder: Int,
    val imageScale: Float,
    val imageOffsetX: Float,
    val imageOffsetY: Float,
    val headerColorHex: String,
    val imageFit: String,
)
