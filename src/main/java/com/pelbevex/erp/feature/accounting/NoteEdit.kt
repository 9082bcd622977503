/*
 * Holds editable note state by key; all other fields default to empty or false.
 */
package com.pelbevex.erp.feature.accounting

internal data class NoteEdit(
    val key: String,
    val title: String = "",
    val text: String = "",
    val hidden: Boolean = false,
    val custom: Boolean = false,
    val files: List<NoteFile> = emptyList(),
)
