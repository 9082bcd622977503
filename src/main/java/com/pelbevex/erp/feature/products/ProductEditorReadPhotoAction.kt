/*
 * Wraps the product editor's photo-reading step as a (String) -> Unit callback: the constructor
 * captures the coroutine scope, products list, source product and the state holders, and invoke
 * hands them, with the received path, to ProductEditorDialog.readPhoto.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.Product
import kotlinx.coroutines.CoroutineScope

internal class ProductEditorReadPhotoAction(
    private val scope: CoroutineScope,
    private val readingPhoto: MutableState<Boolean>,
    private val barcode: MutableState<String>,
    private val products: List<Product>,
    private val source: Product?,
    private val error: MutableState<String?>,
    private val photoHint: MutableState<String?>,
    private val photoLabels: MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(path: String) {
        readPhoto(scope, readingPhoto, barcode, products, source, error, photoHint, photoLabels, path)
    }
}
