/*
 * Product prices with and without VAT as the item's tax settings give them, a document date
 * read from its text, the item's thumbnail and the voice search launch of the products page.
 */
package com.pelbevex.erp.feature.products

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.time.LocalDate

private fun Product.vatRate(): Double = if (taxEnabled) taxRate.coerceAtLeast(0.0) else 0.0

/** The selling price without VAT; a VAT-inclusive price is divided back. */
fun productPriceBeforeTax(p: Product): Double =
    if (p.taxInclusive) p.retailPrice / (1.0 + p.vatRate()) else p.retailPrice

/** The selling price with VAT; a VAT-inclusive price is already that. */
fun Product.productPriceAfterTax(): Double =
    if (taxInclusive) retailPrice else retailPrice * (1.0 + vatRate())

internal fun String.productDate(): LocalDate? = runCatching { LocalDate.parse(trim().take(10)) }.getOrNull()

@Composable
internal fun ProductsProductThumbnail(product: Product) {
    val context = LocalContext.current
    val path = product.allImagePaths().firstOrNull()
    val bitmap = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) { bitmap.value = path?.let { runCatching { loadAppImage(context, it) }.getOrNull() } }
    Box(Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        val image = bitmap.value
        if (image != null) Image(image, null, Modifier.size(56.dp), contentScale = ContentScale.Crop)
        else Icon(Icons.Default.Inventory2, null, tint = purchaseMuted)
    }
}

/** Opens the voice search once the microphone may be used, else asks for it. */
internal fun launchProductsVoiceSearch(
    context: Context,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    voiceSearchOpen: MutableState<Boolean>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) voiceSearchOpen.value = true
    else microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}
