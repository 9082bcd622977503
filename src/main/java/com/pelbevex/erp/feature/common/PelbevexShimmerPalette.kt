package com.pelbevex.erp.feature.common

/** Alpha values for the shimmer base and highlight stops. */
data class PelbevexShimmerPalette(
    val baseAlpha: Float = 0.5f,
    val highlightAlpha: Float = 0.92f,
)
