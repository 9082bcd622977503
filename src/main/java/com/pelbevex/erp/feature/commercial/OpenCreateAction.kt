/*
 * Wraps openCreate in a no-argument lambda so a click handler can pass on the captured tab,
 * editor, dialog and budget states.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.PurchaseBudget

internal fun openCreateAction(
    tab: MutableState<CommercialTab>,
    editor: MutableState<EditorKind?>,
    returnDialog: MutableState<Boolean>,
    budgetEditing: MutableState<PurchaseBudget?>,
    budgetOpen: MutableState<Boolean>,
): () -> Unit = {
    openCreate(tab, editor, returnDialog, budgetEditing, budgetOpen)
}
