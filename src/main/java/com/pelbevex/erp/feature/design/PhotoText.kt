package com.pelbevex.erp.feature.design

/** A styled text overlay on the photo. */
internal data class PhotoText(
    val id: Int,
    val text: String,
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val size: Float = 0.08f,
    val color: Int = 0xFFFFFFFF.toInt(),
    val bold: Boolean = true,
    val shadow: Boolean = true,
)
