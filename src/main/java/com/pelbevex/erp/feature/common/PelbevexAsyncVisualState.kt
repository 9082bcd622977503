package com.pelbevex.erp.feature.common

/**
 * Async UI phase for list/detail loaders.
 */
enum class PelbevexAsyncVisualState {
    /** First-load or refresh-when-empty — show skeleton / shimmer. */
    LOADING,
    /** Success body (content, filters, pull-to-refresh, etc.). */
    CONTENT,
    /** No rows / not found after successful fetch. */
    EMPTY,
    /** Failed fetch with no cached models to show in place. */
    ERROR,
}
