/*
 * Shows a fixed Arabic notice that the order was saved offline and will be sent automatically
 * later.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showOfflineOrderSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        "تم حفظ الطلب دون اتصال وسيُرسل تلقائيًا عند عودة الشبكة",
    )
}
