/*
 * Exposes dirty.changed(version) as a () -> Unit, so each invoke repeats that call on the same
 * states.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class BrandKitChangedRef4(
    private val dirty: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() = dirty.changed(version)
}
