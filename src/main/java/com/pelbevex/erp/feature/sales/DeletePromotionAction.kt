/*
 * Click callback that deletes nothing itself. It only records the promotion in the shared deleting
 * state.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.model.PromotionRule

internal class DeletePromotionAction(
    private val promotion: PromotionRule,
    private val deletingState: MutableState<PromotionRule?>,
) : () -> Unit {
    override fun invoke() {
        deletingState.value = promotion
    }
}
