/*
 * Imports an invoice photo chosen from the gallery. The content URI is copied to a cache file on
 * the IO dispatcher, and a non-empty copy is passed with all the caller's state holders and lookup
 * lists to processScannedFile. When the copy fails, only the error state changes.
 */
package com.pelbevex.erp.feature.purchases

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.UnitDefinition
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickInvoiceFromGallery(
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
    scope: CoroutineScope,
    processing: MutableState<Boolean>,
    step: MutableIntState,
    suppliers: List<Supplier>,
    products: List<Product>,
    units: List<UnitDefinition>,
    existingInvoices: List<PurchaseInvoice>,
    onParsed: (ScannedPurchaseDraft) -> Unit,
    known: MutableState<Pair<PurchaseInvoice, ScannedPurchaseDraft>?>,
    waitClear: MutableState<Boolean>,
) {
    // Copy the picked image into the cache directory; any failure yields null.
    val file = withContext(Dispatchers.IO) {
        runCatching {
            // The millisecond timestamp in the name gives each pick its own file.
            File(context.cacheDir, "purchase-invoice-pick-${System.currentTimeMillis()}.jpg").also { target ->
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
            }
        }.getOrNull()
    }
    // A null input stream leaves the file uncreated, so its length reads zero and it is handled
    // here too.
    if (file == null || file.length() == 0L) {
        error.value = "تعذر فتح الصورة."
        return
    }
    // deleteWhenDone is set because this copy belongs only to this call.
    processScannedFile(
        scope,
        processing,
        error,
        step,
        context,
        suppliers,
        products,
        units,
        existingInvoices,
        onParsed,
        known,
        waitClear,
        file,
        deleteWhenDone = true,
    )
}
