/*
 * Wraps the product template download as a zero-argument function object, so it can be passed as a
 * click callback with its scope and state holders already bound.
 */
package com.pelbevex.erp.feature.products

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DownloadProductsTemplateAction(
    private val scope: CoroutineScope,
    private val spreadsheetBusy: MutableState<Boolean>,
    private val saveSpreadsheetLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSpreadsheetBytes: MutableState<ByteArray?>,
    private val pendingSpreadsheetMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Every call forwards the same holders, so repeated calls share one busy flag and one
        // pending buffer.
        downloadProductsTemplate(scope, spreadsheetBusy, saveSpreadsheetLauncher, pendingSpreadsheetBytes, pendingSpreadsheetMessage)
    }
}
