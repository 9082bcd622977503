/*
 * Holds immutable note display data that pairs text and attached files with LedgerNode accounts
 * and boolean flags; number may be null.
 */
package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.data.finance.LedgerNode

internal class NoteView(
    val key: String,
    val number: Int?,
    val title: String,
    val text: String,
    val placeholder: Boolean,
    val accounts: List<LedgerNode>,
    val credit: Boolean,
    val income: Boolean,
    val figures: Boolean,
    val files: List<NoteFile>,
    val custom: Boolean,
)
