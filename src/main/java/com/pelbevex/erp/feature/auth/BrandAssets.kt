/*
 * Shows a remote brand logo in Compose and keeps its bytes in the app cache directory.
 * OfficialGoogleBrandMark passes a fixed image address to OfficialRemoteBrandAsset. That
 * composable runs fetchBrandBitmap on the IO dispatcher and draws the image only after decoding
 * succeeds. fetchBrandBitmap tries the cached file first and goes to the network only when that
 * file is missing or cannot be decoded.
 */
package com.pelbevex.erp.feature.auth

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@Composable
fun OfficialGoogleBrandMark(
    modifier: Modifier = Modifier.size(24.dp),
) {
    OfficialRemoteBrandAsset(
        url = "https://developers.google.com/identity/images/g-logo.png",
        contentDescription = "Google",
        modifier = modifier,
    )
}

@Composable
private fun OfficialRemoteBrandAsset(
    url: String,
    contentDescription: String,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Keyed on url, so a new address restarts at null; while the value is null, nothing is drawn.
    val bitmap = remember(url) { mutableStateOf<ImageBitmap?>(null) }

    // Reruns only when url changes; a failed fetch leaves the state null, so no image appears.
    LaunchedEffect(url) {
        bitmap.value = withContext(Dispatchers.IO) {
            fetchBrandBitmap(context, url)
        }
    }

    bitmap.value?.let { loaded ->
        Image(
            bitmap = loaded,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}

private fun decodeBrandBitmap(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

private fun fetchBrandBitmap(context: Context, url: String): ImageBitmap? {
    // Unsigned hex keeps the file name free of a minus sign, so a hash of -1 becomes ffffffff.
    val cached = File(context.cacheDir, "auth_brand_${url.hashCode().toUInt().toString(16)}.png")
    if (cached.isFile) {
        runCatching { decodeBrandBitmap(cached.readBytes()) }.getOrNull()?.let { return it }
    }

    return runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 3500
            readTimeout = 3500
            instanceFollowRedirects = true
            useCaches = true
            setRequestProperty("User-Agent", "PELBEVEX-ERP-Android")
        }
        try {
            connection.connect()
            // A response outside the 2xx range gives null and leaves the cache untouched.
            if (connection.responseCode !in 200..299) return@runCatching null
            val bytes = connection.inputStream.use { it.readBytes() }
            // Only bytes that decode are written to the cache; a failed write is ignored and the
            // bitmap is still returned.
            decodeBrandBitmap(bytes)?.also {
                runCatching { cached.writeBytes(bytes) }
            }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
