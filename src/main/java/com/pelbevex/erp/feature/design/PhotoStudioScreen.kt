/*
 * The photo studio: open a picture, then crop to an aspect, rotate and flip, adjust brightness,
 * contrast, saturation and warmth, apply a filter, add text lines and a frame (PhotoEdits), and
 * share the result as a JPEG. Everything runs on the device.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/** Applies [e] to [src]: crop to the aspect, rotate and flip, colour adjustments, filter, texts, frame. */
internal fun renderPhoto(src: Bitmap, e: PhotoEdits): Bitmap {
    // bmp is reassigned at each stage, so every later step works on the output of the step before
    // it and starts from the untouched src whenever renderPhoto is called again.
    var bmp = src
    // An aspect of 0 keeps the photo's own proportions; the first crop chip sets exactly 0f.
    if (e.aspect > 0f) {
        val w = bmp.width; val h = bmp.height
        // The crop keeps the full height when the photo is wider than the aspect, and the full
        // width otherwise. For example, 4000×3000 at 1:1 gives 3000×3000, and at 16:9 (1.78 >
        // 1.33) it gives 4000×2250.
        val (cw, ch) = if (w.toFloat() / h > e.aspect) (h * e.aspect).toInt() to h else w to (w / e.aspect).toInt()
        // Halving the leftover centres the crop; in the 1:1 example the left offset is (4000 −
        // 3000) / 2 = 500 and the top offset is 0. coerceAtLeast keeps the size from reaching 0 on
        // very thin images.
        bmp = Bitmap.createBitmap(bmp, (w - cw) / 2, (h - ch) / 2, cw.coerceAtLeast(1), ch.coerceAtLeast(1))
    }
    // The flip is post-concatenated after the rotation, so it mirrors along the axes of the
    // already rotated picture.
    val m = Matrix().apply {
        postRotate(e.rotation.toFloat())
        postScale(if (e.flipH) -1f else 1f, if (e.flipV) -1f else 1f)
    }
    // createBitmap with a matrix sizes the result to the transformed bounds, so a 90° or 270° turn
    // swaps width and height. Passing true filters the pixels while rotating.
    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    // out has the transformed size, and the colour pass, the texts and the frame are all drawn
    // into it.
    val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    val cm = ColorMatrix().apply {
        // With "mono" the expression reduces to 1 + s − 1 − s = 0, which gives full grey whatever
        // the slider says. Otherwise saturation is 1 + s, so −1 is grey and +1 doubles the colour.
        setSaturation(1f + e.saturation + if (e.filter == "mono") -1f - e.saturation else 0f)
        val k = 1f + e.contrast
        // Contrast scales around 128. With contrast 0.5, k is 1.5 and the offset is −64, so a
        // pixel of 128 stays 128. A brightness of 0.2 then adds 0.2 × 255 = 51.
        val t = (1f - k) * 128f + e.brightness * 255f
        postConcat(ColorMatrix(floatArrayOf(k, 0f, 0f, 0f, t, 0f, k, 0f, 0f, t, 0f, 0f, k, 0f, t, 0f, 0f, 0f, 1f, 0f)))
        // Warmth is a channel shift of up to ±40, plus 25 for the warm filter or −25 for the cool
        // one. Warmth 1 with "warm" therefore shifts by 65.
        val warm = e.warmth * 40f + if (e.filter == "warm") 25f else if (e.filter == "cool") -25f else 0f
        // The shift is added to red and subtracted from blue, and green is left as it is.
        postConcat(ColorMatrix(floatArrayOf(1f, 0f, 0f, 0f, warm, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, -warm, 0f, 0f, 0f, 1f, 0f)))
        // Sepia is concatenated last, so it acts on colours already changed by the saturation,
        // contrast and warmth matrices.
        if (e.filter == "sepia") postConcat(ColorMatrix(floatArrayOf(0.393f, 0.769f, 0.189f, 0f, 0f, 0.349f, 0.686f, 0.168f, 0f, 0f, 0.272f, 0.534f, 0.131f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
    }
    // All matrices are folded into one filter, so the whole colour pass is a single draw.
    c.drawBitmap(bmp, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(cm) })
    e.texts.forEach { t ->
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Text size and position are fractions of the output, so text keeps its place and
            // scale across photo sizes. For instance, a size of 0.08 on a 2000-pixel-high image
            // gives 160-pixel text.
            color = t.color; textSize = out.height * t.size; textAlign = Paint.Align.CENTER
            typeface = if (t.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // The shadow blur is 8% of the text size, and the shadow is offset downward by 4%.
            if (t.shadow) setShadowLayer(textSize * 0.08f, 0f, textSize * 0.04f, android.graphics.Color.BLACK)
        }
        // With CENTER alignment, x is the horizontal centre of the line and y is its baseline.
        c.drawText(t.text, out.width * t.x, out.height * t.y, p)
    }
    if (e.frame != "none") {
        // The stroke is 3% of the shorter side. The rectangle is inset by half a stroke so the
        // whole border lies inside the bitmap.
        val stroke = minOf(out.width, out.height) * 0.03f
        c.drawRect(stroke / 2, stroke / 2, out.width - stroke / 2, out.height - stroke / 2, Paint().apply {
            // Any frame value other than "none" or "black" draws a white border.
            style = Paint.Style.STROKE; strokeWidth = stroke; color = if (e.frame == "black") android.graphics.Color.BLACK else android.graphics.Color.WHITE
        })
    }
    return out
}

private fun sharePhoto(context: Context, bitmap: Bitmap) {
    // The file name is fixed, so each share overwrites the previous photo in the cache.
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    val file = File(dir, "photo.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) } }
    // getUriForFile needs a FileProvider registered with the package name plus ".fileprovider"
    // that covers this cache folder.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    // The read grant lets the receiving app open the content URI. NEW_TASK lets the chooser start
    // from a context that may not be an activity.
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "مشاركة الصورة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Returns null on any failure, whether the stream is missing, the decode fails or an exception is
 * thrown.
 */
private fun loadBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { input ->
        val full = BitmapFactory.decodeStream(input) ?: return@use null
        // The longer side is capped at 2048, so 4096×3072 becomes 2048×1536 and smaller images
        // stay as they are.
        val s = minOf(1f, 2048f / maxOf(full.width, full.height))
        if (s < 1f) Bitmap.createScaledBitmap(full, (full.width * s).toInt(), (full.height * s).toInt(), true) else full
    }
}.getOrNull()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoStudioScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var source by remember { mutableStateOf<Bitmap?>(null) }
    // edits holds every adjustment as one immutable value, and each control replaces it with a
    // copy.
    var edits by remember { mutableStateOf(PhotoEdits()) }
    var tab by remember { mutableStateOf(PhotoTab.Crop) }
    // A newly picked photo resets edits, so the crop, texts and filter of the last photo are
    // dropped. If loading fails, source becomes null.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { source = loadBitmap(context, uri); edits = PhotoEdits() }
    }
    // Keyed on source and edits, the render reruns from the original photo only when one of them
    // changes.
    val result = remember(source, edits) { source?.let { renderPhoto(it, edits) } }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("استوديو الصور") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
            actions = { if (result != null) IconButton(onClick = { sharePhoto(context, result) }) { Icon(Icons.Default.Share, "مشاركة") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { picker.launch("image/*") }) { Text(if (source == null) "اختيار صورة" else "صورة أخرى") }
            // Until a photo is loaded, only the pick button is shown.
            if (result == null) return@Column
            Image(result.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth())
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PhotoTab.entries.forEach { t -> FilterChip(selected = tab == t, onClick = { tab = t }, label = { Text(t.title) }) }
            }
            when (tab) {
                PhotoTab.Crop -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Selection compares aspect with the chip values exactly, and 0 stands for the
                    // photo's own proportions.
                    listOf(0f to "الأصل", 1f to "1:1", 4f / 5f to "4:5", 16f / 9f to "16:9").forEach { (a, label) ->
                        FilterChip(selected = edits.aspect == a, onClick = { edits = edits.copy(aspect = a) }, label = { Text(label) })
                    }
                    // Each press adds 90, cycling through 0, 90, 180 and 270.
                    OutlinedButton(onClick = { edits = edits.copy(rotation = (edits.rotation + 90) % 360) }) { Text("تدوير") }
                    OutlinedButton(onClick = { edits = edits.copy(flipH = !edits.flipH) }) { Text("قلب أفقي") }
                    OutlinedButton(onClick = { edits = edits.copy(flipV = !edits.flipV) }) { Text("قلب رأسي") }
                }
                PhotoTab.Adjust -> {
                    // These slider ranges are the only bounds on the values that renderPhoto
                    // receives.
                    LabeledSlider("السطوع", edits.brightness, -0.5f, 0.5f) { edits = edits.copy(brightness = it) }
                    LabeledSlider("التباين", edits.contrast, -0.5f, 0.5f) { edits = edits.copy(contrast = it) }
                    LabeledSlider("التشبع", edits.saturation, -1f, 1f) { edits = edits.copy(saturation = it) }
                    LabeledSlider("الدفء", edits.warmth, -1f, 1f) { edits = edits.copy(warmth = it) }
                }
                PhotoTab.Filters -> Chips(listOf("none" to "بلا", "mono" to "أبيض وأسود", "sepia" to "بني قديم", "warm" to "دافئ", "cool" to "بارد"), edits.filter) { edits = edits.copy(filter = it) }
                PhotoTab.Text -> {
                    // line is remembered inside this branch, so switching to another tab discards
                    // the unsent text.
                    var line by remember { mutableStateOf("") }
                    OutlinedTextField(line, { line = it }, Modifier.fillMaxWidth(), label = { Text("نص") })
                    // A new line takes the lowest slot k whose y of 0.85 − 0.1k is unused: 0.85,
                    // then 0.75, and so on, so a deleted slot is reused. Checking 0..size ensures
                    // a free slot exists.
                    Button(enabled = line.isNotBlank(), onClick = {
                        val n = (0..edits.texts.size).first { k -> edits.texts.none { it.y == 0.85f - k * 0.1f } }
                        edits = edits.copy(texts = edits.texts + PhotoText(n + 1, line, y = 0.85f - n * 0.1f)); line = ""
                    }) { Text("إضافة النص") }
                    // List minus drops the first element equal to t.
                    edits.texts.forEach { t -> OutlinedButton(onClick = { edits = edits.copy(texts = edits.texts - t) }) { Text("حذف: ${t.text}") } }
                }
                // The chosen key goes straight into edits.frame, and renderPhoto draws nothing for
                // "none".
                PhotoTab.Frame -> Chips(listOf("none" to "بلا إطار", "white" to "أبيض", "black" to "أسود"), edits.frame) { edits = edits.copy(frame = it) }
            }
        }
    }
}
