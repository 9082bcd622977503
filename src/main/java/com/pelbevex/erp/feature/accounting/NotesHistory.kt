/*
 * Records one history entry with its time, author, action and summary.
 */
package com.pelbevex.erp.feature.accounting

internal data class NotesHistory(val at: String, val by: String, val action: String, val summary: String)
