/*
 * Shows a product picture in the camera search results by loading it once per URL through
 * StoreImageCache in a coroutine and holding the bitmap in Compose state. Until a bitmap arrives,
 * or when loading gives null, a grey box with a dark icon is shown.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevex.storefront.data.StoreImageCache
import com.pelbevex.storefront.model.StoreProduct

// Product image shown in the camera results; loads the image asynchronously
// and falls back to a placeholder icon.
@Composable
private fun CameraProductImage(product: StoreProduct, modifier: Modifier) {
    val context = LocalContext.current
    val imageUrl = product.imageUrl
    // Keyed on imageUrl, so a new URL resets this to null and shows the placeholder rather than
    // the previous product's image.
    var bitmap by remember(imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts when imageUrl changes and cancels the coroutine still loading the old URL.
    LaunchedEffect(imageUrl) {
        bitmap = StoreImageCache.load(context, product.imageUrl)?.asImageBitmap()
    }

    Box(
        modifier = modifier.background(Color(0xFFF1F4F5)),
        contentAlignment = Alignment.Center,
    ) {
        // The elvis branch draws the icon whenever bitmap is null.
        bitmap?.let {
            // Crop fills the box and trims whichever side overflows.
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: Icon(
            imageVector = Icons.Default.Inventory2,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = Color(0xFF0D0D0D),
        )
    }
}
