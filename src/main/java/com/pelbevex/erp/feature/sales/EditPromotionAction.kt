/*
 * Click callback that opens the editor for one promotion by placing it in the shared editor state.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.model.PromotionRule

internal class EditPromotionAction(
    private val promotion: PromotionRule,
    private val editorState: MutableState<PromotionRule?>,
) : () -> Unit {
    override fun invoke() {
        editorState.value = promotion
    }
}
