/*
 * Recycles the preview page bitmaps when a Compose disposable effect ends, reading the list
 * through State so the pages current at disposal are freed.
 */
package com.pelbevex.erp.feature.purchases

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class PurchaseInvoicePreviewDisposable(
    private val latestPages: State<List<Bitmap>>,
) : DisposableEffectResult {

    // Frees the rendered preview pages when the sheet leaves composition.
    override fun dispose() {
        latestPages.value.forEach { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }
}
