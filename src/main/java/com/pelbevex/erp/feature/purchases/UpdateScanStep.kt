/*
 * Publishes the current scan progress step to the shared Compose state.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableIntState

internal fun updateScanStep(
    step: MutableIntState,
    s: Int,
) {
    step.intValue = s
}
