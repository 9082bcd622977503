/*
 * Tells the user that voice search needs microphone access, and suspends while the snackbar is
 * shown.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState

// Shown when the microphone permission is denied
internal suspend fun showMicrophonePermissionDenied(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("يلزم السماح للميكروفون لاستخدام البحث الصوتي.")
}
