/*
 * Manages product photos. They are kept as JPEG files in a folder under the app's files directory,
 * normalized there, and read for barcodes and labels by VisualProductSearch. The first photo can
 * be uploaded to the storefront image API, and a Compose strip lets the user add, reorder and
 * remove photos. Camera shots are written into a file held in pendingFile and then normalized in
 * place; gallery picks are copied with importPhoto, which also normalizes them. Both routes hand
 * the caller a new, deduplicated list capped at MaxPhotos through onChange. The caller owns the
 * path list; the strip only proposes replacements.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand
import com.pelbevex.storefront.data.VisualProductSearch
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Caps the list sent to onChange and the number of URIs taken from one gallery pick; the camera
 * and gallery tiles are disabled once this many photos exist.
 */
private const val MaxPhotos = 8

/** Where captured/imported item photos live (inside the app sandbox). */
internal fun productPhotoFolder(context: Context): File =
    File(context.filesDir, "product-images").apply { mkdirs() }

/**
 * Downscale + upright one photo in place, using its EXIF orientation. The file
 * is always re-encoded as JPEG, which drops the EXIF block.
 */
private fun normalizePhoto(file: File, maxSide: Int = 1600) {
    // 1) Read the bounds, then decode a subsampled bitmap to stay light on memory.
    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only the size is read and no pixels are allocated; a file that is
    // not a decodable image leaves outWidth non-positive, so the file is left untouched.
    BitmapFactory.decodeFile(file.absolutePath, probe)
    if (probe.outWidth <= 0) return
    var sample = 1
    // Doubles the sample while the halved longer side still reaches maxSide, so the decoded bitmap
    // never drops below maxSide; e.g. 4000x3000 with 1600 gives sample 2 and a 2000x1500 decode.
    while (maxOf(probe.outWidth, probe.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val raw = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return

    // 2) Rotation from EXIF so the photo displays upright.
    val degrees = runCatching {
        // Reading EXIF is wrapped so an unreadable header means no rotation; only the three pure
        // rotations are handled, and mirrored orientations fall to 0.
        when (ExifInterface(file.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
        )) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }.getOrDefault(0f)

    // 3) Final scale + rotation in one matrix pass; writing back re-encodes the JPEG.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(raw.width, raw.height))
    // Scale is applied before rotation; continuing the example, scale is 1600/2000 = 0.8, giving
    // 1600x1200, and a 90-degree turn then yields 1200x1600 because createBitmap sizes the result
    // to the transformed bounds.
    val matrix = android.graphics.Matrix().apply {
        if (scale < 1f) postScale(scale, scale)
        if (degrees != 0f) postRotate(degrees)
    }
    // Even an unchanged bitmap is compressed again below, so every stored photo ends up as a JPEG
    // without an orientation tag and shows upright when decoded without EXIF.
    val out = if (scale < 1f || degrees != 0f) {
        Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
    } else raw
    // The bitmap is fully decoded before the same file is opened for writing, so overwriting the
    // source in place is fine; quality is 86.
    file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 86, it) }
}

/** Copy a picked URI into app storage and return its local path, or null on failure. */
private fun importPhoto(context: Context, uri: Uri): String? = runCatching {
    // Millisecond time plus a random four-digit suffix keeps names apart when several URIs are
    // imported in the same instant.
    val dest = File(
        productPhotoFolder(context),
        "item-${System.currentTimeMillis()}-${(1000..9999).random()}.jpg",
    )
    // The output stream is opened only inside the input's use block, so no destination file is
    // created when the resolver returns null.
    context.contentResolver.openInputStream(uri)?.use { input ->
        dest.outputStream().use { output -> input.copyTo(output) }
    } ?: return@runCatching null
    // Any exception from copying or normalizing turns the whole import into null.
    normalizePhoto(dest) // rotates, downscales and re-encodes
    dest.absolutePath
}.getOrNull()

/**
 * Read one item photo: returns the barcode/QR it encodes (letters and digits
 * only, if any) and up to five content labels. Null barcode/empty labels mean
 * nothing was read.
 */
suspend fun readProductPhoto(path: String): ProductPhotoReading =
    withContext(Dispatchers.Default) {
        // An undecodable file yields an empty reading rather than an exception.
        val bitmap = BitmapFactory.decodeFile(path)
            ?: return@withContext ProductPhotoReading(null, emptyList())
        // An exception during analysis becomes a null scan, which maps to the same empty reading.
        val scan = runCatching { VisualProductSearch.analyze(bitmap, emptyList()) }.getOrNull()
        ProductPhotoReading(
            barcode = scan?.barcode?.filter(Char::isLetterOrDigit)?.takeIf { it.isNotBlank() },
            labels = scan?.labels?.take(5) ?: emptyList(),
        )
    }

/**
 * Upload the product's first local photo to the tenant's storefront image API
 * under the product's code. Returns true on success, false when there is
 * nothing to upload or on any failure.
 */
suspend fun uploadProductImage(
    context: Context,
    graph: AppGraph,
    tenant: String,
    product: Product,
): Boolean = withContext(Dispatchers.IO) {
    // Only the first image path is considered, trimmed; no paths gives an empty string and so
    // false.
    val path = product.allImagePaths().firstOrNull()?.trim().orEmpty()
    // Paths starting with http in any case are never uploaded, and a blank tenant also returns
    // false before any I/O.
    if (tenant.isBlank() || path.isBlank() || path.startsWith("http", ignoreCase = true)) return@withContext false
    runCatching {
        // The path is tried as a local file first, then as a content URI; if neither yields bytes,
        // the return leaves withContext with false directly.
        val raw = (File(path).takeIf { it.isFile }?.readBytes()
            ?: context.contentResolver.openInputStream(Uri.parse(path))?.use { it.readBytes() }
            ?: return@withContext false)
        val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@withContext false
        // Send a JPEG of at most 1024px on the longer side.
        val scale = minOf(1f, 1024f / maxOf(src.width, src.height))
        val bmp = if (scale < 1f)
            Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true) else src
        val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 84, it) }.toByteArray()
        // The fingerprint is the SHA-256 of the exact JPEG bytes sent, as uppercase hex cut to 16
        // characters (the first 8 bytes), so identical output gives an identical fingerprint.
        val key = java.security.MessageDigest.getInstance("SHA-256").digest(jpeg)
            .joinToString("") { "%02X".format(it) }.take(16)
        val body = JSONObject()
            .put("imageDataUrl", "data:image/jpeg;base64," + android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP))
            .put("sourceFingerprint", key)
        // Tenant and product code are URI-encoded so they stay single path segments.
        val endpoint = "/api/v1/storefront/tenant/${Uri.encode(tenant)}/product-images/${Uri.encode(product.code)}"
        // The response is ignored; success only means that nothing above threw.
        graph.apiClient.post(endpoint, body)
    }.isSuccess
}

/**
 * A row of item-photo tiles: camera capture, gallery import, and removable
 * thumbnails (max [MaxPhotos]). The first photo is the primary.
 *
 * @param paths current photo paths.
 * @param onChange called with the new list whenever a photo is added/removed.
 * @param onPhotoTaken called with the path of each photo taken with the camera.
 * @param openCameraFirst when true and there are no photos yet, launches the
 *   camera once on first show.
 */
@Composable
fun ProductPhotoStrip(
    paths: List<String>,
    onChange: (List<String>) -> Unit,
    onPhotoTaken: (String) -> Unit,
    openCameraFirst: Boolean = false,
) {
    // Removing a thumbnail only drops its path from the list; the image file stays on disk.
    val context = LocalContext.current
    // The file the camera is currently writing into.
    val pendingFile = rememberSaveable { mutableStateOf<File?>(null) }
    val scope = rememberCoroutineScope()
    // The callback reads the target file and clears pendingFile first, so a later result never
    // reuses an old file.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingFile.value
        pendingFile.value = null
        // The photo is added only if the camera reported success and wrote bytes; a normalize
        // failure is ignored and the photo is kept as captured.
        if (saved && file != null && file.length() > 0L) {
            scope.launch {
                withContext(Dispatchers.IO) { runCatching { normalizePhoto(file) } }
                onChange((paths + file.absolutePath).distinct().take(MaxPhotos))
                onPhotoTaken(file.absolutePath)
            }
        } else {
            // A cancelled or empty capture deletes the placeholder file.
            file?.delete()
        }
    }
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        scope.launch {
            val imported = withContext(Dispatchers.IO) {
                uris.take(MaxPhotos).mapNotNull { importPhoto(context, it) }
            }
            if (imported.isNotEmpty()) onChange((paths + imported).distinct().take(MaxPhotos))
        }
    }

    fun launchCamera() {
        // The name has no random suffix, unlike imports; the file is registered under the app's
        // fileprovider authority so the camera app can write to it.
        val file = File(productPhotoFolder(context), "item-${System.currentTimeMillis()}.jpg")
        pendingFile.value = file
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        // pendingFile must be set before launch because the result callback reads it; if launching
        // throws, it is cleared again.
        runCatching { cameraLauncher.launch(uri) }.onFailure { pendingFile.value = null }
    }

    // Keyed on the flag, so the camera opens once when the strip first appears with no photos, and
    // again only if the flag changes.
    LaunchedEffect(openCameraFirst) {
        if (openCameraFirst && paths.isEmpty()) launchCamera()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Once photos exist, the header appends the count out of MaxPhotos and a note that the
        // first photo is the main one.
        Text(
            "صور الصنف" + if (paths.isNotEmpty()) " (${paths.size} من $MaxPhotos) • الأولى رئيسية" else "",
            color = purchaseMuted,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Fixed keys for the two action tiles; photo tiles use their path as the key, so paths
            // must be unique, which is why every list built here goes through distinct.
            item(key = "camera") {
                PhotoAction(
                    icon = Icons.Default.PhotoCamera,
                    label = "تصوير",
                    enabled = paths.size < MaxPhotos,
                    onClick = { launchCamera() },
                )
            }
            item(key = "gallery") {
                PhotoAction(
                    icon = Icons.Default.Collections,
                    label = "المعرض",
                    enabled = paths.size < MaxPhotos,
                    onClick = { galleryLauncher.launch("image/*") },
                )
            }
            // Tapping a thumbnail moves it to the front, e.g. [a, b, c] tapping c gives [c, a, b];
            // removal filters by index.
            items(paths.size, key = { paths[it] }) { index ->
                PhotoThumb(
                    path = paths[index],
                    primary = index == 0,
                    onPrimary = {
                        // Move to front = make it the primary photo.
                        val reordered = listOf(paths[index]) + paths.filterIndexed { i, _ -> i != index }
                        onChange(reordered)
                    },
                    onRemove = { onChange(paths.filterIndexed { i, _ -> i != index }) },
                )
            }
        }
    }
}

/**
 * A 92dp square action tile; when disabled, the Surface ignores clicks and the icon and label
 * switch to the muted color.
 */
@Composable
private fun PhotoAction(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = purchaseSand,
        modifier = Modifier.size(92.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(icon, contentDescription = null, tint = if (enabled) purchaseInk else purchaseMuted, modifier = Modifier.size(26.dp))
            Spacer(Modifier.height(6.dp))
            Text(label, color = if (enabled) purchaseInk else purchaseMuted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A 92dp thumbnail whose tap promotes the photo and whose corner button removes it.
 */
@Composable
internal fun PhotoThumb(path: String, primary: Boolean, onPrimary: () -> Unit, onRemove: () -> Unit) {
    val context = LocalContext.current
    // State is remembered per path, so a new path starts from null and never shows the previous
    // photo.
    val bitmap = androidx.compose.runtime.remember(path) { androidx.compose.runtime.mutableStateOf<ImageBitmap?>(null) }
    androidx.compose.runtime.LaunchedEffect(path) {
        // Loading runs in the effect; any failure leaves null, and the placeholder icon stays.
        bitmap.value = runCatching { loadAppImage(context, path) }.getOrNull()
    }
    Box(modifier = Modifier.size(92.dp), contentAlignment = Alignment.TopStart) {
        Surface(
            onClick = onPrimary,
            shape = RoundedCornerShape(14.dp),
            color = purchaseSand,
            border = if (primary) androidx.compose.foundation.BorderStroke(2.dp, purchaseInk) else null,
            modifier = Modifier.fillMaxSize(),
        ) {
            bitmap.value?.let {
                Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Image, contentDescription = null, tint = purchaseMuted)
            }
        }
        // Only index 0 gets the border and the main-photo badge.
        if (primary) {
            Text(
                "رئيسية",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 5.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(purchaseInk.copy(alpha = 0.82f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            )
        }
        // The remove button sits on top of the Surface with its own click handler, so tapping it
        // removes the photo instead of promoting it.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(4.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Close, contentDescription = "حذف الصورة", tint = Color.White, modifier = Modifier.size(15.dp))
        }
    }
}
