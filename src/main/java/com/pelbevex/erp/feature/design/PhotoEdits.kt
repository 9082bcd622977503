package com.pelbevex.erp.feature.design

/** Edit state of a photo. */
internal data class PhotoEdits(
    val rotation: Int = 0,
    val flipH: Boolean = false,
    val flipV: Boolean = false,
    val aspect: Float = 0f,
    val zoom: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val warmth: Float = 0f,
    val vignette: Float = 0f,
    val filter: String = "none",
    val texts: List<PhotoText> = emptyList(),
    val frame: String = "none",
)
