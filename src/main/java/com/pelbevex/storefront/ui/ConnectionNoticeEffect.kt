/*
 * Shows a snackbar when the connection message changes and a fixed notice once it clears; the
 * caller keeps lastConnectionNotice across calls to remember what was shown.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun connectionNoticeEffect(
    connectionMessage: String?,
    snackbar: SnackbarHostState,
    lastConnectionNotice: MutableState<String?>,
) {
    val message = connectionMessage?.trim().orEmpty()
    // The same trimmed text as last time is skipped, so each message shows once.
    if (message.isNotBlank() && message != lastConnectionNotice.value) {
        lastConnectionNotice.value = message
        snackbar.showSnackbar(message, duration = SnackbarDuration.Short)
    } else if (message.isBlank() && lastConnectionNotice.value?.isNotBlank() == true) {
        lastConnectionNotice.value = null
        snackbar.showSnackbar("تم تحديث بيانات المتجر", duration = SnackbarDuration.Short)
    }
}
