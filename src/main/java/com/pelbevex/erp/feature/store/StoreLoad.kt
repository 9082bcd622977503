/*
 * Holds loaded rows with loading and error state and a reload callback.
 */
package com.pelbevex.erp.feature.store

private class StoreLoad<T>(
    val rows: List<T>,
    val loading: Boolean,
    val error: String?,
    val reload: () -> Unit,
)
