/*
 * Pairs a detected code's screen rectangle with its progress value.
 */
package com.pelbevex.erp.feature.supply

import android.graphics.Rect

data class SeenCode(
    val box: Rect,
    val progress: Float,
)
