/*
 * Carries one document's extracted text, plus its position, kind, optional counts and warnings.
 */
package com.pelbevex.erp.ai

data class DocumentExtraction(
    val index: Int,
    val name: String,
    val mimeType: String,
    val kind: DocumentKind,
    val text: String,
    val confidence: Int? = null,
    val pageCount: Int? = null,
    val sheetCount: Int? = null,
    val warnings: List<String> = emptyList(),
    val unsupported: Boolean = false,
) {
    /**
     * Blank or whitespace-only text counts as unreadable.
     */
    val hasReadableText: Boolean get() = text.isNotBlank()
}
