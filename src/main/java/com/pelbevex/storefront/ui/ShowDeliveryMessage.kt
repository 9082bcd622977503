/*
 * Shows a plain snackbar message and suspends until it is dismissed.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDeliveryMessage(
    snackbar: SnackbarHostState,
    message: String,
) {
    snackbar.showSnackbar(message)
}
