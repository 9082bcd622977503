/*
 * Applies MarkNewItemUpdate through changeReviewItem to the item at this line's index, passing the
 * shared items and dirty states.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.RequestItem

internal class MarkNewItemAction(
    private val line: Line,
    private val itemsState: MutableState<List<RequestItem>>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        changeReviewItem(itemsState, dirtyState, line.index, MarkNewItemUpdate)
    }
}
