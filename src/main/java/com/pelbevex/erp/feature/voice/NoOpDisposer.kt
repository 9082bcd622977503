/*
 * A disposal result that does nothing, for effects with no cleanup.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposer : DisposableEffectResult {
    override fun dispose() = Unit
}
