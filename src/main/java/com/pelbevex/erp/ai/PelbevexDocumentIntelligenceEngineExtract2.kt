/*
 * Extracts at most the first six attachments one at a time. A failure becomes an unsuccessful
 * entry, so one bad file does not stop the rest. The entries are returned with bundle-level
 * warnings.
 */
package com.pelbevex.erp.ai

suspend fun PelbevexDocumentIntelligenceEngine.extractDocuments(
    inputs: List<DocumentAttachmentInput>
): DocumentAnalysisBundle {
    val safeInputs = inputs.take(6)
    val out = mutableListOf<DocumentExtraction>()
    val globalWarnings = mutableListOf<String>()

    safeInputs.forEachIndexed { index, input ->
        val result = runCatching { extractOne(index + 1, input) }
        if (result.isSuccess) {
            out += result.getOrThrow()
        } else {
            val error = result.exceptionOrNull()
            // Indexes are 1-based. A failed input still records its detected kind and the
            // exception message, or a fixed fallback text when that message is null or blank.
            out += DocumentExtraction(
                index = index + 1,
                name = input.name,
                mimeType = input.mimeType,
                kind = detectKind(input),
                text = "",
                warnings = listOf(error?.message?.takeIf { it.isNotBlank() } ?: "تعذر قراءة المرفق محليًا."),
            )
        }
    }

    if (inputs.size > 6) {
        globalWarnings += "تم تحليل أول 6 مرفقات فقط لحماية أداء الهاتف."
    }
    if (out.any { it.text.length >= 18000 }) {
        globalWarnings += "تم تقليص بعض النصوص الطويلة إلى الحد الآمن للمحادثة؛ لم يُختلق أي محتوى بديل."
    }

    return DocumentAnalysisBundle(out, globalWarnings)
}
