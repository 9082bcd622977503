/*
 * Saves every product from a spreadsheet import preview for the tenant in one batch call. On
 * success it publishes the returned snapshot, shows the success feedback and clears the preview.
 * On failure it only writes an error message.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ProductSpreadsheetImportResult
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class ProductsScreenImportSaveLambda(
    private val preview: ProductSpreadsheetImportResult,
    private val spreadsheetBusy: MutableState<Boolean>,
    private val graph: AppGraph,
    private val tenant: String,
    private val snapshot: MutableState<NativeErpSnapshot>,
    private val message: MutableState<String>,
    private val successVisible: MutableState<Boolean>,
    private val successPulse: MutableIntState,
    private val importPreview: MutableState<ProductSpreadsheetImportResult?>,
) {
    suspend operator fun invoke() {
        // The busy flag stays set for the whole save. runCatching captures any thrown error, so
        // the reset at the end runs on both success and failure.
        spreadsheetBusy.value = true
        val importedCount = preview.products.size
        runCatching {
            graph.nativeSyncRepository.saveProductsBatch(tenant, preview.products)
        }.onSuccess {
            snapshot.value = it
            productsShowSuccess(message, successVisible, successPulse)
            // The preview is cleared only on success, so a failed save keeps it available for
            // another attempt.
            importPreview.value = null
        }.onFailure {
            // The fallback Arabic text is used when the exception carries no message.
            message.value = it.message ?: "تعذر حفظ الأصناف المستوردة."
        }
        spreadsheetBusy.value = false
    }
}
