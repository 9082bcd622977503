/*
 * Groups a payment option's code, title, subtitle and icon as one value.
 */
package com.pelbevex.storefront.ui

import androidx.compose.ui.graphics.vector.ImageVector

private data class StorePaymentOption(
    val code: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector
)
