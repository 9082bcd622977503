/*
 * The store app's icon editor, opened from the app identity section: the icon's mode (PELBEVEX,
 * a letter, or a picked image), its background, letter colour and scale, previewed through
 * AppIconRender.storeIcon. The saved icon comes with the identity (its "icon" object); a picked
 * image is read by StoreAppIconPicker and the icon is posted by StoreAppIconSaver to the identity's
 * path + "/icon".
 */
package com.pelbevex.erp.feature.store

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.AppIconRender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun StoreAppIconEditor(graph: AppGraph, identityPath: String, storeName: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    // "pelbevex" is both the starting mode and the fallback when the saved icon has a blank mode.
    val mode = remember { mutableStateOf("pelbevex") }
    val image = remember { mutableStateOf("") }
    val imageBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val background = remember { mutableStateOf("") }
    val letter = remember { mutableStateOf("") }
    val letterColor = remember { mutableStateOf("") }
    // 0.72 matches the fallback used when the saved icon has no scale. It lies inside the slider's
    // 0.5 to 1 range.
    val scale = remember { mutableFloatStateOf(0.72f) }
    val note = remember { mutableStateOf("") }
    // The controls show once the saved icon has been read, so it cannot overwrite a choice made before it came.
    val loaded = remember { mutableStateOf(false) }
    // On failure, loaded stays false, so the controls never appear and the error note shows in
    // place of the loading text.
    LaunchedEffect(identityPath) {
        // An identity without an "icon" object gives null. The defaults are then kept and the
        // editor still opens.
        val result = runCatching { graph.apiClient.get(identityPath).body.optJSONObject("icon") }
        if (result.isFailure) {
            note.value = "تعذّر تحميل الأيقونة"
            return@LaunchedEffect
        }
        result.getOrNull()?.let { icon ->
            mode.value = icon.optString("mode").ifBlank { "pelbevex" }
            image.value = icon.optString("imageDataUrl")
            background.value = icon.optString("background")
            letter.value = icon.optString("letter")
            letterColor.value = icon.optString("letterColor")
            scale.floatValue = icon.optDouble("scale", 0.72).toFloat()
            // Decoding a saved image runs on Dispatchers.Default, off the main thread. The
            // thumbnail stays empty until it finishes.
            if (image.value.isNotBlank()) imageBitmap.value = withContext(Dispatchers.Default) { StoreAppIconBitmapTask(image.value).run() }
        }
        loaded.value = true
    }
    // A cancelled picker returns a null uri and changes nothing. A picked file is read inside a
    // coroutine, so the launcher callback returns at once.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { StoreAppIconPicker(context, uri, image, imageBitmap, mode, note).pick() }
    }
    // Rebuilt from the current states on every composition. Its string form is the key that
    // decides when the preview is drawn again.
    val settings = JSONObject().put("mode", mode.value).put("imageDataUrl", image.value).put("background", background.value)
        .put("letter", letter.value).put("letterColor", letterColor.value).put("scale", scale.floatValue.toDouble())
    val primary = MaterialTheme.colorScheme.primary.toArgb()
    if (!loaded.value) {
        Text(note.value.ifBlank { "جارٍ تحميل الأيقونة…" }, style = MaterialTheme.typography.bodySmall)
        return
    }
    // Any edit changes the JSON text and triggers a redraw. For example, dragging the scale from
    // 0.72 to 0.8 changes "scale" in the string. Recompositions that change nothing reuse the last
    // bitmap.
    val preview = remember(settings.toString(), storeName) { AppIconRender.storeIcon(settings, null, storeName, primary, context) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The renderer may return null, and then no preview is drawn beside the chips.
            preview?.let { Image(it, "أيقونة التطبيق", Modifier.size(64.dp)) }
            listOf("pelbevex" to "PELBEVEX", "letter" to "حرف", "image" to "صورة").forEach { (key, label) ->
                FilterChip(mode.value == key, { mode.value = key }, { Text(label) })
            }
        }
        // Background and size apply to both letter and image modes. In pelbevex mode they are
        // hidden but still sent by the saver with their current values.
        if (mode.value != "pelbevex") {
            OutlinedTextField(background.value, { background.value = it }, Modifier.fillMaxWidth(), label = { Text("لون الخلفية") }, singleLine = true)
            Text("الحجم")
            Slider(scale.floatValue, { scale.floatValue = it }, valueRange = 0.5f..1f)
        }
        if (mode.value == "letter") {
            // Input is cut to two characters, so pasting "ABC" keeps "AB".
            OutlinedTextField(letter.value, { letter.value = it.take(2) }, Modifier.fillMaxWidth(), label = { Text("الحرف") }, singleLine = true)
            OutlinedTextField(letterColor.value, { letterColor.value = it }, Modifier.fillMaxWidth(), label = { Text("لون الحرف") }, singleLine = true)
        }
        if (mode.value == "image") Row(verticalAlignment = Alignment.CenterVertically) {
            imageBitmap.value?.let { Image(it, null, Modifier.size(40.dp)) }
            TextButton(onClick = { picker.launch(arrayOf("image/*")) }) { Text("اختيار صورة") }
        }
        Button(
            onClick = { scope.launch { StoreAppIconSaver(saving, mode, image, background, letter, letterColor, scale, graph, "$identityPath/icon", note).save() } },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("حفظ الأيقونة") }
        if (note.value.isNotBlank()) Text(note.value, style = MaterialTheme.typography.bodySmall)
    }
}
