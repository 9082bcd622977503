/*
 * Supplies the Olive colour through a function that takes no arguments.
 */
package com.pelbevex.erp.feature.sustainability

import androidx.compose.ui.graphics.Color

internal object SustainabilityModule1 : () -> Color {
    override fun invoke(): Color = Olive
}
