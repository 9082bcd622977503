/*
 * Packages the call dirty.changed(version) as a () -> Unit, so it can be passed as a callback.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class BrandKitChangedRef(
    private val dirty: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() = dirty.changed(version)
}
