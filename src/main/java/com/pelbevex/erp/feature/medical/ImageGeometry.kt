package com.pelbevex.erp.feature.medical

/** Image size in pixels with its row and column pixel spacing, and whether that spacing is calibrated. */
private data class ImageGeometry(
    val sop: String, val rows: Int, val columns: Int,
    val rowSpacing: Double, val columnSpacing: Double, val calibrated: Boolean,
)
