/*
 * Toggles the category state: an already chosen category resets it to an empty string, and any
 * other category stores its key.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.runtime.MutableState

internal class CategoryToggleAction(
    private val chosen: Boolean,
    private val category: TradeCategory,
    private val categoryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        categoryState.value = if (chosen) "" else category.key
    }
}
