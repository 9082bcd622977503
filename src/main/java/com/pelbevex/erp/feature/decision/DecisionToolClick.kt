/*
 * Binds one method to a tool callback as a no-argument function.
 */
package com.pelbevex.erp.feature.decision

import com.pelbevex.erp.data.model.DecisionMethod

/**
 * A named click handler for one tool tile: passes the tool's key to [onTool].
 */
internal class DecisionToolClick(
    private val onTool: (String) -> Unit,
    private val m: DecisionMethod,
) : () -> Unit {
    /**
     * Every call forwards m.key unchanged.
     */
    override fun invoke() = onTool(m.key)
}
