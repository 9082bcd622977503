/*
 * The order and look of the store's sections and categories, opened from the online store settings:
 * the company's inventory categories as CategoryLayoutNode rows with their artwork
 * (loadEditorArtwork), each row's CategoryLayoutDraft (place, image scale and offsets) taken from
 * the runtime settings' categoryLayouts. A long press and drag moves a row, a tap opens its image
 * controls, and the save writes the drafts into the settings through saveCategoryLayouts.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.supply.storeCategoryImageKey
import kotlin.math.abs
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The screen's unchanging composable pieces (back icon, title, end spacer, section header,
 * full-image note, reset label, gap item) are taken from here.
 */
private val fixed = ComposableSingletonsOfStoreCategoryLayoutEditorScreen

@Composable
internal fun StoreCategoryLayoutEditorScreen(
    graph: AppGraph,
    tenant: String,
    runtimeSettings: MutableState<JSONObject?>,
    message: MutableState<String?>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val nodes = remember(tenant) { mutableStateOf(emptyList<CategoryLayoutNode>()) }
    val layouts = remember(tenant) { mutableStateOf(emptyMap<String, CategoryLayoutDraft>()) }
    // An empty string means no row is open. Only one row's image controls show at a time.
    val selected = remember { mutableStateOf("") }
    LaunchedEffect(tenant) {
        // Reads the cached snapshot and keeps only categories that are not removed and are marked
        // to show in the store.
        val categories = graph.nativeSyncRepository.cachedSnapshot(tenant).inventoryCategories.filter { !it.isRemoved() && it.showInStore }
        nodes.value = categories.mapIndexed { index, c ->
            val image = if (c.imagePath.startsWith("storefront:", true)) graph.categoryArtworkRepository.localArtworkUrl(tenant, storeCategoryImageKey(c.imagePath.substringAfter(':'))) else c.imagePath
            // The key comes from the category code, or from its name when the code is blank. The
            // source index is the position in the filtered list and becomes the default order.
            CategoryLayoutNode(storeCategoryImageKey(c.code.ifBlank { c.name }), c.name, storeCategoryImageKey(c.parentCode), c.parentName, c.isRoot(), image, index)
        }
        val saved = runtimeSettings.value?.optJSONArray("categoryLayouts")
        // Missing settings or a missing array give an empty map, so every category gets defaults.
        // If a key appears twice, the later entry wins.
        val byKey = (0 until (saved?.length() ?: 0)).mapNotNull { saved?.optJSONObject(it) }.associateBy { it.optString("key") }
        layouts.value = nodes.value.associate { node ->
            val s = byKey[node.key] ?: JSONObject()
            // Defaults are order equal to the source index, scale 1 and zero offsets. The fit is
            // always written as "contain", whatever was saved.
            node.key to CategoryLayoutDraft(
                node.key, s.optInt("sortOrder", node.sourceIndex), s.optDouble("imageScale", 1.0).toFloat(),
                s.optDouble("imageOffsetX", 0.0).toFloat(), s.optDouble("imageOffsetY", 0.0).toFloat(), s.optString("headerColorHex"), "contain",
            )
        }
    }
    // Replaces only this key's draft in a new map, so the state change triggers recomposition.
    fun update(draft: CategoryLayoutDraft) { layouts.value = layouts.value + (draft.key to draft) }
    fun move(key: String, by: Int) {
        // Rebuilds the current order from sortOrder values on each call, so moves always work from
        // the latest layout, even from inside a long-running drag gesture.
        val order = layouts.value.values.sortedBy { it.sortOrder }.map { it.key }.toMutableList()
        val from = order.indexOf(key)
        // A move past either end is ignored. For example, moving the first row up gives from + by
        // = -1.
        if (from < 0 || from + by !in order.indices) return
        order.add(from + by, order.removeAt(from))
        // Every draft is renumbered to its new position, which also closes gaps from saved values.
        // For example, [a, b, c] after move(c, -1) becomes [a, c, b] with orders 0, 1, 2.
        layouts.value = layouts.value.mapValues { (k, d) -> d.copy(sortOrder = order.indexOf(k)) }
    }
    val ordered = nodes.value.filter { it.key in layouts.value }.sortedBy { layouts.value.getValue(it.key).sortOrder }
    Scaffold(topBar = {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = fixed.backIcon)
            Box(Modifier.weight(1f)) { fixed.titleLabel() }
            fixed.endSpacer(this)
        }
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(content = fixed.sectionsHeader)
            item { PurchaseNotice(message.value) }
            // Keying rows by category key keeps each row's loaded artwork and gesture state with
            // its category when rows reorder.
            items(ordered, key = { it.key }) { node ->
                val draft = layouts.value.getValue(node.key)
                // Stays null until the artwork loads, or when loading gives nothing. A new URL
                // starts a new load.
                val art = produceState<ImageBitmap?>(null, node.imageUrl) { value = loadEditorArtwork(node.imageUrl, context)?.asImageBitmap() }
                Surface(
                    Modifier.fillMaxWidth()
                        .pointerInput(node.key) {
                            // The drag distance is kept per gesture and reset at each drag start,
                            // so leftover movement from an earlier drag cannot trigger a move.
                            var dragged = 0f
                            detectDragGesturesAfterLongPress(onDragStart = { dragged = 0f }) { change, amount ->
                                change.consume()
                                dragged += amount.y
                                // A move happens each time the drag passes one row height, in
                                // pixels. For example, with a 120 px row, dragging down 130 px
                                // moves the row down one place and starts counting again from
                                // zero.
                                if (abs(dragged) > size.height) { move(node.key, if (dragged > 0) 1 else -1); dragged = 0f }
                            }
                        }
                        .clickable { selected.value = if (selected.value == node.key) "" else node.key },
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                ) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.primaryContainer)) {
                                art.value?.let {
                                    Image(it, null, Modifier.fillMaxSize().graphicsLayer {
                                        scaleX = draft.imageScale; scaleY = draft.imageScale
                                        // Offsets are stored in a 192-unit space and scaled to the
                                        // box. An offset of 96 on the 48 dp box shifts the image
                                        // by half its width.
                                        translationX = draft.imageOffsetX * size.width / 192f; translationY = draft.imageOffsetY * size.height / 192f
                                    })
                                }
                            }
                            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(node.name, fontWeight = FontWeight.Bold)
                                if (!node.isRoot) Text(node.parentName, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        if (selected.value == node.key) {
                            Text("حجم الصورة")
                            Slider(draft.imageScale, { update(draft.copy(imageScale = it)) }, valueRange = 0.75f..2.25f)
                            Text("إزاحة أفقية")
                            // A range of ±96 is half of the 192-unit space, so the image can move
                            // at most half a tile either way.
                            Slider(draft.imageOffsetX, { update(draft.copy(imageOffsetX = it)) }, valueRange = -96f..96f)
                            Text("إزاحة رأسية")
                            Slider(draft.imageOffsetY, { update(draft.copy(imageOffsetY = it)) }, valueRange = -96f..96f)
                            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer, content = fixed.fullImageNote)
                            // Restores the same scale and offsets that a category with no saved
                            // layout starts with.
                            OutlinedButton(onClick = { update(draft.copy(imageScale = 1f, imageOffsetX = 0f, imageOffsetY = 0f)) }, content = fixed.resetImageButtonContent)
                        }
                    }
                }
            }
            item(content = fixed.gapItem)
            item {
                // The message state belongs to the settings screen. The save's outcome shows in
                // the notice at the top of this list and stays after going back.
                Button(
                    onClick = { scope.launch { saveCategoryLayouts(tenant, saving, runtimeSettings, layouts, graph, message) } },
                    enabled = !saving.value && layouts.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("حفظ الترتيب") }
            }
        }
    }
}
