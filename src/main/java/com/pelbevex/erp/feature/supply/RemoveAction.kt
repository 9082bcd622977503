/*
 * Click handler that passes a category and its descendants to onRemove, always with the flag set
 * to true.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.InventoryCategory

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
