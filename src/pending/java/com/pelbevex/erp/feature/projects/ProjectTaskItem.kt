/*
 * Draws one task row of a lazy list as a card with zero elevation. The index picks the task from
 * items. A click stores that task in the shared editing state. The card content receives the
 * deleting state so it can set it.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.ErpProjectTask

internal class ProjectTaskItem(
    private val items: List<ErpProjectTask>,
    private val canManage: Boolean,
    private val editing: MutableState<ErpProjectTask?>,
    private val deleting: MutableState<ErpProjectTask?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val task = items[index]
        // The click handler is remembered with canManage and task as keys. So when this row shows
        // a different task, or permissions change, it gets a new handler.
        ElevatedCard(
            // Opens the task editor only for users who may manage tasks.
            onClick = remember(
                canManage,
                task
            ) {
                {
                    if (canManage) {
                        editing.value = task
                    }
                }
            },
            elevation = CardDefaults.elevatedCardElevation(0.dp),
            content = {
                ProjectTaskCardContent(
                    task = task,
                    canManage = canManage,
                    deleting = deleting
                )
            }
        )
    }

}
