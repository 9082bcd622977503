/*
 * Shows a fixed, non-parameterized snackbar message and suspends until it is dismissed.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAddressSavedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("تم حفظ عنوان التوصيل")
}
