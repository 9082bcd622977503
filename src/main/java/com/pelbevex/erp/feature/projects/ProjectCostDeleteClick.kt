/*
 * Click handler that stores this cost in the shared deleting state; it does no permission check of
 * its own, and the row only attaches it when canManage is true.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.ErpProjectCost

internal class ProjectCostDeleteClick(
    private val cost: ErpProjectCost,
    private val deleting: MutableState<ErpProjectCost?>,
) : (() -> Unit) {
    override fun invoke() {
        deleting.value = cost
    }
}
