/*
 * When the owning Compose effect is disposed, recycles each page bitmap that is not already
 * recycled; pages are read from State at that moment.
 */
package com.pelbevex.erp.feature.sales

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class SalesInvoicePreviewBitmapRecycler(
    private val latestPages: State<List<Bitmap>>
) : DisposableEffectResult {
    override fun dispose() = latestPages.value.forEach { page ->
        if (!page.isRecycled) page.recycle()
    }
}
