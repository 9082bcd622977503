/*
 * Shows a fixed snackbar message for the camera permission case, suspending until it is dismissed.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun cameraPermissionNotice(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("يلزم السماح للكاميرا للبحث عن المنتجات بالصورة.")
}
