/*
 * Builds the context-menu entries for one inventory category, grouped by dividers. Each click
 * handler is an action object wrapped in remember and keyed on the state and callbacks it
 * captures, so recomposition reuses the same handler until one of those inputs changes. Results
 * leave only through the caller-owned MutableState holders and the onSave and onPublishArtwork
 * callbacks.
 */
package com.pelbevex.erp.feature.supply

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.InventoryCategory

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
