/*
 * Marks a task as the one being edited by storing it in the shared Compose state when invoked.
 */
package com.pelbevex.erp.feature.scheduler

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.AutomationTask

private class EditTaskAction(
    private val task: AutomationTask,
    private val editing: MutableState<AutomationTask?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = task
    }
}
