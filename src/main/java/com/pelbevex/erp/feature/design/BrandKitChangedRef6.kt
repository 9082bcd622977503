/*
 * Packages dirty.changed(version) as a () -> Unit, so callers can trigger it without holding
 * either state.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class BrandKitChangedRef6(
    private val dirty: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() = dirty.changed(version)
}
