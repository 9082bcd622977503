/*
 * Draws the header row for one category card from the category, its child list and a product-count
 * map. It also wires the expand, artwork, purge, delete and menu buttons to action objects. Those
 * objects receive the shared MutableState holders and the expanded map, which the owning screen
 * also holds. Each action is built through remember, so the same instance is reused until its keys
 * change. onSave and onPublishArtwork are never called here; they are only passed on to the menu
 * content.
 */
package com.pelbevex.erp.feature.supply

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.InventoryCategory

// Header row of a category card: expand toggle, artwork, title/details and the management actions.
internal class StoreCategoriesPaneCardContent(private val hasChildren: Boolean, private val category: InventoryCategory, private val isExpanded: Boolean, private val resolveArtworkUrl: (InventoryCategory) -> String, private val canManage: Boolean, private val imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>, private val expanded: SnapshotStateMap<String, Boolean>, private val children: List<InventoryCategory>, private val productUse: Map<String, Int>, private val imageTargetState: MutableState<InventoryCategory?>, private val purgingState: MutableState<Boolean>, private val deletingState: MutableState<InventoryCategory?>, private val menuOpenState: MutableState<Boolean>, private val onSave: (InventoryCategory) -> Unit, private val onPublishArtwork: (InventoryCategory, Uri) -> Unit, private val editingState: MutableState<InventoryCategory?>, private val parentForNewState: MutableState<InventoryCategory?>, private val creatingState: MutableState<Boolean>) {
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
            CategoryArtworkThumbnail(category = category, imageUrl = resolveArtworkUrl(category), isRoot = isExpanded)
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the text column all the width that is left, which pushes the
            // management buttons to the right end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(category.name, fontWeight = if (category.isRoot) FontWeight.SemiBold else FontWeight.Medium, style = if (category.isRoot) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall)
                // A category whose status does not match the fixed status literal, ignoring case,
                // gets a third segment. For example, an active root with code A1 shows two
                // segments, and the same root when inactive shows three.
                Text("${category.code} • ${if (category.isRoot) "قسم" else "فئة"}" + if (!category.status.equals("نشط", true)) " • موقوف" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // A code missing from productUse counts as 0 rather than failing.
                val count = productUse[category.code] ?: 0
                // Roots show the number of children before the product count. A root with 3
                // children and no map entry shows 3 and 0.
                Text(if (category.isRoot) "${children.size} فئة • $count صنف مطابق" else "$count صنف مطابق", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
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
                    DropdownMenu(expanded = (menuOpenState.value == true), onDismissRequest = remember(menuOpenState) { DismissMenuAction(menuOpenState) }) { menuScope ->
                        CategoryMenuContent(menuScope, category, menuOpenState, editingState, parentForNewState, creatingState, purgingState, deletingState, onSave, onPublishArtwork)
                    }
                }
            }
        }
    }
}
