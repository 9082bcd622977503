/*
 * Empty DisposableEffect result for effects with nothing to undo.
 */
package com.pelbevex.storefront.ui

// Disposal result returned from DisposableEffect that does nothing
internal class StoreShellNoopDispose : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {}
}
