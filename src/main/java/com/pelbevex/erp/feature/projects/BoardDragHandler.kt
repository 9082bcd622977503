/*
 * Turns a long-press drag on a board card into a move between columns. The card's position plus
 * the touch offset gives the start of dragPos, and each drag delta is added to it. On release, the
 * first column whose recorded bounds contain dragPos becomes the target. onMove fires only when
 * that column differs from the row's own.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelbevex.erp.data.model.PmColumn
import com.pelbevex.erp.data.model.PmScheduled

// Long-press drag of a board card; dropping it over another column's bounds moves the row there.
internal class BoardDragHandler(
    private val row: PmScheduled,
    private val dragging: androidx.compose.runtime.MutableState<PmScheduled?>,
    private val cardPos: androidx.compose.runtime.MutableState<Offset>,
    private val dragPos: androidx.compose.runtime.MutableState<Offset>,
    private val colBounds: androidx.compose.runtime.snapshots.SnapshotStateMap<PmColumn, Rect>,
    private val onMove: (PmScheduled, PmColumn) -> Unit,
) {
    suspend operator fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) = with(scope) {
        // dragging is cleared on cancel, and on end before onMove, so no row stays marked as
        // dragged after any release.
        detectDragGesturesAfterLongPress(
            onDragStart = { o -> dragging.value = row; dragPos.value = cardPos.value + o },
            onDrag = { c, d -> c.consume(); dragPos.value += d },
            onDragCancel = { dragging.value = null },
            onDragEnd = {
                val d = dragging.value
                val target = colBounds.entries.firstOrNull { it.value.contains(dragPos.value) }?.key
                dragging.value = null
                if (d != null && target != null && target != d.column) onMove(d, target)
            },
        )
    }
}
