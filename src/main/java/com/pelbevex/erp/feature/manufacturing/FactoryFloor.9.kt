/*
 * Two helpers call onStop with mine as its user argument, differing only in the done value.
 */
package com.pelbevex.erp.feature.manufacturing

// Wrap the stop callback for a floor card, passing a fixed second flag value.

private fun stopWithoutFlag(onStop: (user: Boolean, done: Boolean) -> Unit, mine: Boolean) {
    // Callers reach the done-false path here; stopWithFlag sends true instead.
    onStop(mine, false)
}

private fun stopWithFlag(onStop: (user: Boolean, done: Boolean) -> Unit, mine: Boolean) {
    onStop(mine, true)
}
