/*
 * Passes the chosen star count and trimmed review text to the submit callback, then clears the
 * sending flag.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun submitProductReview(
    onSubmit: suspend (Int, String) -> Unit,
    stars: MutableIntState,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    onSubmit(stars.intValue, text.value.trim())
    // This line runs only if onSubmit returns normally; a thrown error skips it.
    sending.value = false
}
