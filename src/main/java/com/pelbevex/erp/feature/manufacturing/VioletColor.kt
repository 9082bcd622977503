/*
 * Exposes the violet color as a function that returns it on each call.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.ui.graphics.Color

internal object VioletColor : () -> Color {
    override fun invoke(): Color = Violet
}
