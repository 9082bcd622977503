/*
 * Shows a snackbar announcing a submitted order, as a suspend block run inside a coroutine.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreOrderReceipt
import kotlinx.coroutines.CoroutineScope

private class OrderPlacedSnackbar(
    private val snackbar: SnackbarHostState,
    private val receipt: StoreOrderReceipt,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Only the receipt's orderNo is put into the fixed Arabic text; showSnackbar suspends
        // until the snackbar goes away.
        snackbar.showSnackbar("تم إرسال الطلب ${receipt.orderNo}")
    }
}
