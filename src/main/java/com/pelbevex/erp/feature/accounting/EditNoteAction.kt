/*
 * Puts a note into edit mode by storing its key as the current editing target.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState

/** بدء تحرير البند */
private fun startEditing(view: NoteView, editing: MutableState<String?>) {
    editing.value = view.key
}
