/*
 * Groups a payment option's title, subtitle and icon for display.
 */
package com.pelbevex.storefront.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PaymentMethodUi(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
)
