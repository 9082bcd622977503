/*
 * Packages a spreadsheet export of the given products as a no-argument callback that a button can
 * invoke.
 */
package com.pelbevex.erp.feature.products

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.Product
import kotlinx.coroutines.CoroutineScope

internal class ProductsScreenExportProducts(
    private val scope: CoroutineScope,
    private val spreadsheetBusy: MutableState<Boolean>,
    private val products: List<Product>,
    private val saveSpreadsheetLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSpreadsheetBytes: MutableState<ByteArray?>,
    private val pendingSpreadsheetMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // All the state is passed through by name: the busy flag, a slot for pending file bytes
        // and message, and the launcher that asks the user where to save.
        exportProductsToExcel(
            scope = scope,
            spreadsheetBusy = spreadsheetBusy,
            products = products,
            saveSpreadsheetLauncher = saveSpreadsheetLauncher,
            pendingSpreadsheetBytes = pendingSpreadsheetBytes,
            pendingSpreadsheetMessage = pendingSpreadsheetMessage,
        )
    }
}
