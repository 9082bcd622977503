/*
 * A no-argument callback that, each time it is invoked, writes the unit's code into the shared
 * creatingUnder state.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.model.UnitDefinition

private class SetCreatingUnder(private val unit: UnitDefinition, private val creatingUnder: MutableState<String>) : () -> Unit {
    override fun invoke() {
        creatingUnder.value = unit.code
    }

}
