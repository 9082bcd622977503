/*
 * Wraps dirty.changed(version) in a function object, so it can be handed over as a () -> Unit.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class BrandKitChangedRef5(
    private val dirty: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() = dirty.changed(version)
}
