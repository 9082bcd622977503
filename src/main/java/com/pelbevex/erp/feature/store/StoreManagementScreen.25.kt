/*
 * Defines a helper that always throws and never returns.
 */
package com.pelbevex.erp.feature.store

// Throws the given throwable as an unchecked T, so callers need not declare it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased, so this cast is never checked at runtime.
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}
