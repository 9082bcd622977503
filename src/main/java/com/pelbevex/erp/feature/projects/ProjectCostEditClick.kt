/*
 * Click handler that puts this cost into the shared editing state, but only when canManage is
 * true; otherwise a tap does nothing.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.ErpProjectCost

private class ProjectCostEditClick(
    private val canManage: Boolean,
    private val cost: ErpProjectCost,
    private val editing: MutableState<ErpProjectCost?>,
) : (() -> Unit) {
    override fun invoke() {
        if (canManage) {
            editing.value = cost
        }
    }
}
