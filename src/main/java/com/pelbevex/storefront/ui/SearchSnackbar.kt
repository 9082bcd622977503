/*
 * Suspends while a snackbar that embeds the spoken query is shown.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun searchSnackbar(snackbar: SnackbarHostState, spokenQuery: String) {
    snackbar.showSnackbar("البحث عن: $spokenQuery")
}
