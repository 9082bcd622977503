/*
 * Shows a caller-supplied message in a snackbar, as a suspend block run inside a coroutine scope.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class ShowMessageSnackbar(
    private val snackbar: SnackbarHostState,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The text is shown as given, with no action label.
        snackbar.showSnackbar(message)
    }
}
