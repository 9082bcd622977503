/*
 * Shows a snackbar saying location permission is needed to update the order's pickup point.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState

private class LocationPermissionMessage(private val snackbar: SnackbarHostState) {
    suspend fun show() {
        snackbar.showSnackbar("يلزم السماح بالموقع لتحديث نقطة استلام الطلب.")
    }
}
