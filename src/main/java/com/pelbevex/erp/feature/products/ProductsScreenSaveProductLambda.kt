/*
 * Saves one created or edited product and replaces the screen snapshot with the repository's
 * result. It starts an image upload in the background only when the primary image changed. It then
 * shows success and closes the editor. With no runCatching here, a failing save throws before any
 * of the later steps, leaving the editor state untouched.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProductsScreenSaveProductLambda(
    private val graph: AppGraph,
    private val tenant: String,
    private val product: Product,
    private val source: Product?,
    private val snapshot: MutableState<NativeErpSnapshot>,
    private val context: Context,
    private val message: MutableState<String>,
    private val successVisible: MutableState<Boolean>,
    private val successPulse: MutableIntState,
    private val creating: MutableState<Boolean>,
    private val editing: MutableState<Product?>,
) {
    suspend operator fun CoroutineScope.invoke() {
        // `source` is null when creating, so any first image path on a new product differs and
        // triggers the upload.
        snapshot.value = graph.nativeSyncRepository.saveProduct(tenant, product)
        // Upload the image only when the first image path differs from the original product's.
        if (product.allImagePaths().firstOrNull() != source?.allImagePaths()?.firstOrNull()) {
            // `launch` runs in the receiver scope, so invoke returns without waiting for the
            // upload to finish.
            launch { uploadProductImage(context, graph, tenant, product) }
        }
        productsShowSuccess(message, successVisible, successPulse)
        // Resetting both flags closes the editor whether it was opened for creating or for
        // editing.
        creating.value = false
        editing.value = null
    }
}
