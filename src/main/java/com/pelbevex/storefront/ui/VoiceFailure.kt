/*
 * Carries a voice error message and a retry-once flag, which defaults to false.
 */
package com.pelbevex.storefront.ui

internal data class VoiceFailure(
    val message: String,
    val retryOnce: Boolean = false
)
