/*
 * Toggles the ignored decision on this line's item through changeReviewItem. A second press
 * restores an empty decision, not whatever decision came before.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.RequestItem

internal class MarkIgnoredItemAction(
    private val line: Line,
    private val itemsState: MutableState<List<RequestItem>>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        changeReviewItem(itemsState, dirtyState, line.index, MarkIgnoredItemUpdate)
    }
}
