/*
 * Dispose result with nothing to release, for effects that need no cleanup.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
