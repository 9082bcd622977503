/*
 * Wraps dirty.changed(version) in a no-argument function object, so it fits any () -> Unit
 * parameter.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class BrandKitChangedRef2(
    private val dirty: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() = dirty.changed(version)
}
