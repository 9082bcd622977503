/*
 * The category tree of the StoreCategories tab: sections (roots) with their categories, artwork
 * picked from the device and published to the storefront, the per-category menu, remove (to a
 * restorable list) or purge, and restore.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StoreCategoriesPane(graph: AppGraph, tenant: String, initial: NativeErpSnapshot, canManage: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snapshot = remember(tenant) { mutableStateOf(initial) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val imageTarget = remember { mutableStateOf<InventoryCategory?>(null) }
    val purging = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<InventoryCategory?>(null) }
    val editing = remember { mutableStateOf<InventoryCategory?>(null) }
    val parentForNew = remember { mutableStateOf<InventoryCategory?>(null) }
    val creating = remember { mutableStateOf(false) }
    val showRemoved = remember { mutableStateOf(false) }
    val publish = remember(tenant) { PublishCategoryArtworkAction(tenant, scope, refreshing, context, graph, snapshot, error) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = imageTarget.value
        imageTarget.value = null
        if (target != null && uri != null) publish(target, uri)
    }
    fun run(block: suspend () -> NativeErpSnapshot) {
        scope.launch {
            refreshing.value = true
            runCatching { block() }.onSuccess { snapshot.value = it; error.value = "" }.onFailure { error.value = it.message ?: "تعذر الحفظ." }
            refreshing.value = false
        }
    }
    val onSave: (InventoryCategory) -> Unit = { c -> run { saveInventoryCategory(graph, tenant, c) } }
    val all = snapshot.value.inventoryCategories
    val active = all.filter { !it.isRemoved() }
    val childrenOf = active.filter { !it.isRoot() }.groupBy { it.parentCode }
    val removedNodes = all.filter { it.isRestorable() }
    val productUse = all.associate { c -> c.code to snapshot.value.products.count { p -> listOf(p.mainCategory, p.subCategory).any { it.equals(c.name, true) || it.equals(c.code, true) } } }
    val resolveArtworkUrl: (InventoryCategory) -> String = { c ->
        if (c.imagePath.startsWith("storefront:", true)) graph.categoryArtworkRepository.localArtworkUrl(tenant, storeCategoryImageKey(c.imagePath.substringAfter(':'))) else c.imagePath
    }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (error.value.isNotBlank()) item { PurchaseNotice(error.value) }
        if (refreshing.value) item { PurchaseNotice("جارٍ الحفظ…") }
        if (canManage) item { PurchaseAction("قسم جديد", Icons.Default.Add, Modifier.fillMaxWidth()) { parentForNew.value = null; creating.value = true } }
        val roots = active.filter { it.isRoot() || active.none { p -> p.code == it.parentCode } }
        if (roots.isEmpty()) item { PurchaseEmpty("لا توجد أقسام.") }
        roots.forEach { root ->
            val kids = childrenOf[root.code].orEmpty()
            val isExpanded = expanded[root.code] == true
            item(key = "k-" + root.code) {
                val menuOpen = remember { mutableStateOf(false) }
                PurchaseCard { StoreCategoriesPaneCardContent(kids.isNotEmpty(), root, isExpanded, resolveArtworkUrl, canManage, picker, expanded, kids, productUse, imageTarget, purging, deleting, menuOpen, onSave, publish, editing, parentForNew, creating)(this) }
            }
            if (isExpanded) kids.forEach { child ->
                item(key = "k-" + child.code) {
                    val menuOpen = remember { mutableStateOf(false) }
                    PurchaseCard(Modifier.padding(start = 24.dp)) { StoreCategoriesPaneCardContent(false, child, false, resolveArtworkUrl, canManage, picker, expanded, emptyList(), productUse, imageTarget, purging, deleting, menuOpen, onSave, publish, editing, parentForNew, creating)(this) }
                }
            }
        }
        if (removedNodes.isNotEmpty()) item {
            TextButton(onClick = { showRemoved.value = !showRemoved.value }) { Text("المحذوفات (${removedNodes.size})") }
        }
        if (showRemoved.value) removedNodes.filter { n -> removedNodes.none { it.code == n.parentCode } }.forEach { node ->
            val withChildren = listOf(node) + removedNodes.filter { it.parentCode == node.code }
            item(key = "r-" + node.code) {
                PurchaseCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(node.name + if (withChildren.size > 1) " (+${withChildren.size - 1})" else "", Modifier.weight(1f), color = purchaseMuted)
                        if (canManage) {
                            TextButton(onClick = RestoreAction({ rows -> run { restoreInventoryCategories(graph, tenant, rows) } }, withChildren, removedNodes, showRemoved)) { Text("استعادة") }
                            TextButton(onClick = RemoveAction({ target, children, permanent -> run { removeInventoryCategories(graph, tenant, target, children, permanent) } }, node, withChildren, removedNodes, showRemoved)) { Text("حذف نهائي") }
                        }
                    }
                }
            }
        }
    }
    if (creating.value) CategoryNameDialog(if (parentForNew.value == null) "قسم جديد" else "فئة جديدة تحت ${parentForNew.value?.name}", "", { creating.value = false }) { name ->
        creating.value = false
        val parent = parentForNew.value
        val c = InventoryCategory(graph.nativeSyncRepository.nextInventoryCategoryCode(all), name, parent?.code.orEmpty(), parent?.name.orEmpty(), "نشط", "")
        onSave(c)
    }
    editing.value?.let { c ->
        CategoryNameDialog("تعديل ${c.name}", c.name, { editing.value = null }) { name -> editing.value = null; onSave(c.copy(name = name)) }
    }
    deleting.value?.let { c ->
        val kids = all.filter { it.parentCode == c.code && !it.isRemoved() }
        AlertDialog(onDismissRequest = { deleting.value = null },
            title = { Text(if (purging.value) "حذف ${c.name} نهائيًا؟" else "نقل ${c.name} إلى المحذوفات؟") },
            text = { if (kids.isNotEmpty()) Text("يشمل ${kids.size} فئة تابعة.") },
            confirmButton = {
                Button(onClick = {
                    deleting.value = null
                    val permanent = purging.value
                    run { removeInventoryCategories(graph, tenant, c, kids, permanent) }
                }) { Text("حذف") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("إلغاء") } })
    }
}

@Composable
private fun CategoryNameDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text("الاسم") }, singleLine = true) },
        confirmButton = { Button(onClick = { onSave(name.trim()) }, enabled = name.isNotBlank()) { Text("حفظ") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } })
}

/**
 * Stages the artwork (a picked image, or with no source the category's current local artwork),
 * points the category at its storefront key and uploads what is pending.
 */
private fun publishCategoryArtwork(tenant: String, scope: CoroutineScope, refreshing: MutableState<Boolean>, context: Context, graph: AppGraph, snapshot: MutableState<NativeErpSnapshot>, error: MutableState<String>, category: InventoryCategory, source: Uri?) {
    scope.launch {
        refreshing.value = true
        runCatching {
            val key = storeCategoryImageKey(category.code.ifBlank { category.name })
            val bytes = if (source != null) readArtworkBytes(context, source)
            else File(graph.categoryArtworkRepository.localArtworkUrl(tenant, key).ifBlank { category.imagePath }).takeIf { it.isFile }?.readBytes() ?: error("لا توجد صورة محلية لهذه الفئة.")
            val mime = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.outMimeType
            graph.categoryArtworkRepository.stage(tenant, key, mime, bytes)
            val saved = graph.nativeSyncRepository.saveInventoryCategory(tenant, category.copy(imagePath = "storefront:$key"))
            val flushed = graph.categoryArtworkRepository.flushPending(tenant)
            if (flushed.failed > 0) error.value = "حُفظت الصورة محليًا وستُرفع عند الاتصال."
            saved
        }.onSuccess { snapshot.value = it }.onFailure { error.value = it.message ?: "تعذر نشر الصورة." }
        refreshing.value = false
    }
}

@Composable
private fun CategoryArtworkThumbnail(category: InventoryCategory, imageUrl: String, isRoot: Boolean) {
    var bitmap by remember(imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(imageUrl) { bitmap = if (imageUrl.isBlank()) null else loadArtworkBitmap(imageUrl) }
    val size = if (isRoot) 46.dp else 38.dp
    Surface(Modifier.size(size), shape = RoundedCornerShape(10.dp), color = purchaseSand) {
        val image = bitmap
        if (image != null) Image(image, category.name, Modifier.size(size), contentScale = ContentScale.Crop)
        else Box(contentAlignment = Alignment.Center) { Text(category.name.take(1), color = purchaseInk, fontWeight = FontWeight.Bold) }
    }
}

private class ExpandCategoryAction(private val expanded: SnapshotStateMap<String, Boolean>, private val category: InventoryCategory, private val isExpanded: Boolean) : () -> Unit {
    override fun invoke() { expanded[category.code] = !isExpanded }
}

private class ImagePickAction(private val category: InventoryCategory, private val picker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>, private val imageTarget: MutableState<InventoryCategory?>) : () -> Unit {
    override fun invoke() { imageTarget.value = category; picker.launch(arrayOf("image/png", "image/jpeg", "image/webp")) }
}

/** Purge (permanent) and delete (to the removed list) both only name the target; the pane confirms. */
private class PurgeCategoryAction(private val category: InventoryCategory, private val purging: MutableState<Boolean>, private val deleting: MutableState<InventoryCategory?>) : () -> Unit {
    override fun invoke() { purging.value = true; deleting.value = category }
}

private class DeleteCategoryAction(private val category: InventoryCategory, private val purging: MutableState<Boolean>, private val deleting: MutableState<InventoryCategory?>) : () -> Unit {
    override fun invoke() { purging.value = false; deleting.value = category }
}

private class MenuToggleAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = !menuOpen.value }
}

private class DismissMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false }
}

private fun expandToggleIcon(isExpanded: Boolean): @Composable () -> Unit = { Icon(if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, if (isExpanded) "طي" else "توسيع") }
private fun artworkPickerIcon(category: InventoryCategory): @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.Photo, if (category.imagePath.isBlank()) "إضافة صورة" else "تغيير الصورة", Modifier.size(18.dp)) } }
private fun purgeCategoryIcon(category: InventoryCategory): @Composable () -> Unit = { Icon(Icons.Default.DeleteForever, "حذف ${category.name} نهائيًا", tint = MaterialTheme.colorScheme.error) }
private fun deleteCategoryIcon(): @Composable () -> Unit = { Icon(Icons.Default.Delete, "حذف") }
private fun categoryMenuIcon(): @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "المزيد") }

@Composable
internal fun CategoryMenuContent(scope: ColumnScope, category: InventoryCategory, menuOpen: MutableState<Boolean>, editing: MutableState<InventoryCategory?>, parentForNew: MutableState<InventoryCategory?>, creating: MutableState<Boolean>, purging: MutableState<Boolean>, deleting: MutableState<InventoryCategory?>, onSave: (InventoryCategory) -> Unit, onPublishArtwork: (InventoryCategory, Uri?) -> Unit) {
    with(scope) { CategoryMenuItems(menuOpen, category, onSave, onPublishArtwork, editing, parentForNew, creating, purging, deleting) }
}

// Menu entries: each action closes the menu, then edits a holder or saves a changed copy.
@Composable private fun CategoryLabel(category: InventoryCategory) = Text("تعديل ${category.name}")
@Composable private fun EditIcon() = Icon(Icons.Default.Edit, null)
private class EditAction(private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>, private val editing: MutableState<InventoryCategory?>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; editing.value = category }
}
@Composable private fun AddChildLabel() = Text("فئة فرعية جديدة")
@Composable private fun AddChildIcon() = Icon(Icons.Default.CreateNewFolder, null)
private class AddChildAction(private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>, private val parentForNew: MutableState<InventoryCategory?>, private val creating: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; parentForNew.value = category; creating.value = true }
}
// Save: shown in / hidden from the online store.
@Composable private fun SaveLabel(category: InventoryCategory) = Text(if (category.showInStore) "إخفاء من المتجر" else "إظهار في المتجر")
@Composable private fun SaveIcon(category: InventoryCategory) = Icon(Icons.Default.Storefront, null, tint = if (category.showInStore) purchaseInk else purchaseMuted)
private class SaveAction(private val onSave: (InventoryCategory) -> Unit, private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; onSave(category.copy(showInStore = !category.showInStore)) }
}
// Archive: suspend or reactivate.
@Composable private fun ArchiveLabel(category: InventoryCategory) = Text(if (category.status.equals("نشط", true)) "إيقاف" else "تفعيل")
@Composable private fun ArchiveIcon(category: InventoryCategory) = Icon(Icons.Default.Archive, null, tint = if (category.status.equals("نشط", true)) purchaseInk else purchaseMuted)
private class ArchiveAction(private val onSave: (InventoryCategory) -> Unit, private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; onSave(category.copy(status = if (category.status.equals("نشط", true)) "موقوف" else "نشط")) }
}
// Move: into or out of the point-of-sale category bar.
@Composable private fun MoveLabel(category: InventoryCategory) = Text(if (category.showInPos) "إخراج من نقاط البيع" else "نقل إلى نقاط البيع")
@Composable private fun MoveIcon() = Icon(Icons.Default.PointOfSale, null)
private class MoveAction(private val onSave: (InventoryCategory) -> Unit, private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; onSave(category.copy(showInPos = !category.showInPos)) }
}
@Composable private fun PublishArtworkLabel() = Text("نشر الصورة في المتجر")
@Composable private fun PublishArtworkIcon() = Icon(Icons.Default.CloudUpload, null)
private class PublishArtworkAction(private val onPublishArtwork: (InventoryCategory, Uri?) -> Unit, private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; onPublishArtwork(category, null) }
}
@Composable private fun DeleteLabel(category: InventoryCategory) = Text("نقل ${category.name} إلى المحذوفات")
@Composable private fun DeleteIcon() = Icon(Icons.Default.Delete, null)
private class DeleteAction(private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>, private val purging: MutableState<Boolean>, private val deleting: MutableState<InventoryCategory?>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; purging.value = false; deleting.value = category }
}
@Composable private fun PurgeLabel() = Text("حذف نهائي")
@Composable private fun PurgeIcon() = Icon(Icons.Default.DeleteForever, null, tint = MaterialTheme.colorScheme.error)
private class PurgeAction(private val category: InventoryCategory, private val menuOpen: MutableState<Boolean>, private val purging: MutableState<Boolean>, private val deleting: MutableState<InventoryCategory?>) : () -> Unit {
    override fun invoke() { menuOpen.value = false; purging.value = true; deleting.value = category }
}

/*
 * Draws the header row for one category card from the category, its child list and a product-count
 * map. It also wires the expand, artwork, purge, delete and menu buttons to action objects. Those
 * objects receive the shared MutableState holders and the expanded map, which the owning screen
 * also holds. Each action is built through remember, so the same instance is reused until its keys
 * change. onSave and onPublishArtwork are never called here; they are only passed on to the menu
 * content.
 */


// Header row of a category card: expand toggle, artwork, title/details and the management actions.
internal class StoreCategoriesPaneCardContent(private val hasChildren: Boolean, private val category: InventoryCategory, private val isExpanded: Boolean, private val resolveArtworkUrl: (InventoryCategory) -> String, private val canManage: Boolean, private val imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>, private val expanded: SnapshotStateMap<String, Boolean>, private val children: List<InventoryCategory>, private val productUse: Map<String, Int>, private val imageTargetState: MutableState<InventoryCategory?>, private val purgingState: MutableState<Boolean>, private val deletingState: MutableState<InventoryCategory?>, private val menuOpenState: MutableState<Boolean>, private val onSave: (InventoryCategory) -> Unit, private val onPublishArtwork: (InventoryCategory, Uri?) -> Unit, private val editingState: MutableState<InventoryCategory?>, private val parentForNewState: MutableState<InventoryCategory?>, private val creatingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
            if (hasChildren) {
                // The keys are category and isExpanded, so a new action is built when the
                // expansion flag flips. The expanded map is not a key.
                val expandAction = remember(category, isExpanded) { ExpandCategoryAction(expanded, category, isExpanded) }
                IconButton(onClick = expandAction, modifier = Modifier.size(34.dp), content = expandToggleIcon(isExpanded))
            } else {
                // This spacer matches the 34.dp toggle width, so artwork and titles line up
                // whether or not the card has children.
                Spacer(Modifier.width(34.dp))
            }
            CategoryArtworkThumbnail(category = category, imageUrl = resolveArtworkUrl(category), isRoot = category.isRoot())
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the text column all the width that is left, which pushes the
            // management buttons to the right end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(category.name, fontWeight = if (category.isRoot()) FontWeight.SemiBold else FontWeight.Medium, style = if (category.isRoot()) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall)
                // A category whose status does not match the fixed status literal, ignoring case,
                // gets a third segment. For example, an active root with code A1 shows two
                // segments, and the same root when inactive shows three.
                Text("${category.code} • ${if (category.isRoot()) "قسم" else "فئة"}" + if (!category.status.equals("نشط", true)) " • موقوف" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // A code missing from productUse counts as 0 rather than failing.
                val count = productUse[category.code] ?: 0
                // Roots show the number of children before the product count. A root with 3
                // children and no map entry shows 3 and 0.
                Text(if (category.isRoot()) "${children.size} فئة • $count صنف مطابق" else "$count صنف مطابق", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // When canManage is false the whole action group is left out, and no space is reserved
            // for it.
            if (canManage) {
                // The keys are category and imagePicker; imageTargetState is not a key.
                val launchAction = remember(category, imagePicker) { ImagePickAction(category, imagePicker, imageTargetState) }
                // A blank imagePath gives the surfaceVariant colour and any other path gives
                // primaryContainer, so the button shows whether artwork is set.
                Surface(onClick = launchAction, modifier = Modifier.size(34.dp), shape = MaterialTheme.shapes.small, color = if (category.imagePath.isBlank()) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer, tonalElevation = 0.dp, content = artworkPickerIcon(category))
                Spacer(Modifier.width(3.dp))
                // Purge and delete both receive the same purgingState and deletingState, and each
                // is rebuilt only when the category changes.
                val purgeAction = remember(category) { PurgeCategoryAction(category, purgingState, deletingState) }
                IconButton(onClick = purgeAction, modifier = Modifier.size(34.dp), content = purgeCategoryIcon(category))
                val deleteAction = remember(category) { DeleteCategoryAction(category, purgingState, deletingState) }
                IconButton(onClick = deleteAction, modifier = Modifier.size(34.dp), content = deleteCategoryIcon())
                Box(contentAlignment = Alignment.TopStart) {
                    // The only key is menuOpenState, so the same toggle is kept across category
                    // changes.
                    val menuToggle = remember(menuOpenState) { MenuToggleAction(menuOpenState) }
                    IconButton(onClick = menuToggle, modifier = Modifier.size(36.dp), content = categoryMenuIcon())
                    // Visibility is read straight from menuOpenState.value. The dismiss action is
                    // remembered on the same key, and the menu content gets the category together
                    // with every editing state and both callbacks.
                    DropdownMenu(expanded = (menuOpenState.value == true), onDismissRequest = remember(menuOpenState) { DismissMenuAction(menuOpenState) }) {
                        CategoryMenuContent(this, category, menuOpenState, editingState, parentForNewState, creatingState, purgingState, deletingState, onSave, onPublishArtwork)
                    }
                }
            }
        }
    }
}

/*
 * Builds the context-menu entries for one inventory category, grouped by dividers. Each click
 * handler is an action object wrapped in remember and keyed on the state and callbacks it
 * captures, so recomposition reuses the same handler until one of those inputs changes. Results
 * leave only through the caller-owned MutableState holders and the onSave and onPublishArtwork
 * callbacks.
 */


@Composable
private fun ColumnScope.CategoryMenuItems(
    menuOpen: MutableState<Boolean>,
    category: InventoryCategory,
    onSave: (InventoryCategory) -> Unit,
    onPublishArtwork: (InventoryCategory, Uri?) -> Unit,
    editing: MutableState<InventoryCategory?>,
    parentForNew: MutableState<InventoryCategory?>,
    creating: MutableState<Boolean>,
    purging: MutableState<Boolean>,
    deleting: MutableState<InventoryCategory?>,
) {
    DropdownMenuItem(
        text = { CategoryLabel(category) },
        onClick = remember(menuOpen, category) { EditAction(category, menuOpen, editing) },
        leadingIcon = { EditIcon() },
    )
    // Add-child is offered only for root categories, and hands the category to parentForNew and
    // creating.
    if (category.isRoot()) {
        DropdownMenuItem(
            text = { AddChildLabel() },
            onClick = remember(menuOpen, category) { AddChildAction(category, menuOpen, parentForNew, creating) },
            leadingIcon = { AddChildIcon() },
        )
    }
    // Save, archive and move all pass the category to onSave, so onSave is a remember key and a
    // new callback rebuilds these handlers.
    DropdownMenuItem(
        text = { SaveLabel(category) },
        onClick = remember(menuOpen, onSave, category) { SaveAction(onSave, category, menuOpen) },
        leadingIcon = { SaveIcon(category) },
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { ArchiveLabel(category) },
        onClick = remember(menuOpen, onSave, category) { ArchiveAction(onSave, category, menuOpen) },
        leadingIcon = { ArchiveIcon(category) },
    )
    DropdownMenuItem(
        text = { MoveLabel(category) },
        onClick = remember(menuOpen, onSave, category) { MoveAction(onSave, category, menuOpen) },
        leadingIcon = { MoveIcon() },
    )
    // Publishing is offered only when imagePath holds non-whitespace text, so an empty or blank
    // path hides the entry.
    if (category.imagePath.isNotBlank()) {
        DropdownMenuItem(
            text = { PublishArtworkLabel() },
            onClick = remember(menuOpen, onPublishArtwork, category) {
                PublishArtworkAction(onPublishArtwork, category, menuOpen)
            },
            leadingIcon = { PublishArtworkIcon() },
        )
    }
    HorizontalDivider()
    // Delete and purge get the same purging and deleting holders, so both write into the state the
    // caller reads for removal.
    DropdownMenuItem(
        text = { DeleteLabel(category) },
        onClick = remember(menuOpen, category) { DeleteAction(category, menuOpen, purging, deleting) },
        leadingIcon = { DeleteIcon() },
    )
    DropdownMenuItem(
        text = { PurgeLabel() },
        onClick = remember(menuOpen, category) { PurgeAction(category, menuOpen, purging, deleting) },
        leadingIcon = { PurgeIcon() },
    )
}

/*
 * Wraps publishCategoryArtwork as a function object taking a category and an optional source Uri,
 * so it can be handed out wherever an (InventoryCategory, Uri?) -> Unit callback is expected.
 */


private class PublishCategoryArtworkAction(
    private val tenant: String,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val context: Context,
    private val graph: AppGraph,
    private val snapshot: MutableState<NativeErpSnapshot>,
    private val error: MutableState<String>
) : (InventoryCategory, Uri?) -> Unit {
    override operator fun invoke(category: InventoryCategory, source: Uri?) {
        // The seven constructor values are forwarded unchanged before the two call arguments, and
        // source may be null.
        publishCategoryArtwork(tenant, scope, refreshing, context, graph, snapshot, error, category, source)
    }
}

/*
 * Click handler that passes a category and its descendants to onRemove, always with the flag set
 * to true.
 */


private class RemoveAction(
    private val onRemove: (InventoryCategory, List<InventoryCategory>, Boolean) -> Unit,
    private val node: InventoryCategory,
    private val withChildren: List<InventoryCategory>,
    private val removedNodes: List<InventoryCategory>,
    private val showRemoved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // For a root node the first entry is dropped, on the expectation that the node itself sits
        // at the head of withChildren.
        val children = withChildren.drop(if (node.isRoot()) 1 else 0)
        onRemove(node, children.filter { it.code != node.code }, true)
        if (removedNodes.size <= withChildren.size) showRemoved.value = false
    }
}

/*
 * Click handler that passes a category and its children to onRestore.
 */


private class RestoreAction(
    private val onRestore: (List<InventoryCategory>) -> Unit,
    private val withChildren: List<InventoryCategory>,
    private val removedNodes: List<InventoryCategory>,
    private val showRemoved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRestore(withChildren)
        // Hides the removed list once the restored count covers it: 3 removed and 3 restored hides
        // it, while 4 removed keeps it shown.
        if (removedNodes.size <= withChildren.size) showRemoved.value = false
    }
}

/*
 * Decodes a local image file into a Compose ImageBitmap, and runCatching turns any exception
 * thrown along the way into null.
 */


/** Loads an artwork image file; null when missing, empty or unreadable. */
private suspend fun loadArtworkBitmap(artworkUrl: String): ImageBitmap? = runCatching {
    // Zero-byte files are skipped before decoding, and a null result from decodeFile also ends in
    // null.
    File(artworkUrl).takeIf { it.isFile && it.length() > 0L }?.let { BitmapFactory.decodeFile(it.absolutePath) }?.asImageBitmap()
}.getOrNull()

/** Reads the bytes of one picked category artwork image. */
private suspend fun readArtworkBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("تعذر قراءة الصورة المحددة")
