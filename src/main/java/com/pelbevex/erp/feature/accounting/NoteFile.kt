/*
 * Describes one attached file by id, name, MIME type and byte size.
 */
package com.pelbevex.erp.feature.accounting

internal data class NoteFile(val id: String, val name: String, val mime: String, val size: Long)
