/*
 * Decides from the raw text of a message whether the user is asking for work on an attached
 * document. The text is trimmed and lowercased first. It counts if any direct phrase matches.
 * Otherwise all three keyword groups must match: a document word, an action verb and a stated
 * intent to attach.
 */
package com.pelbevex.erp.feature.ai

fun looksLikeDocumentAttachmentRequest(text: String): Boolean {
    val q = text.trim().lowercase()

    if (q.isBlank()) return false

    val directAttachKeywords = listOf(
        "حلل هذا الملف",
        "حلّل هذا الملف",
        "حلل المرفق",
        "حلّل المرفق",
        "اقرأ هذا الملف",
        "اقرأ هذا العقد",
        "لخص هذا الملف",
        "لخّص هذا الملف",
        "لخص المستند",
        "لخّص المستند",
        "قارن هذين المستندين",
        "قارن الملفين",
        "استخرج من الملف",
        "استخرج من المستند",
        "حلل pdf",
        "حلّل pdf",
        "اقرأ pdf",
        "حلل excel",
        "حلّل excel",
        "حلل word",
        "حلّل word",
        "read this document",
        "analyze this file",
        "summarize this document",
        "compare these documents"
    )

    // Matching is by substring, so a phrase inside a longer sentence counts: "please analyze this
    // file now" returns true here.
    if (directAttachKeywords.any { q.contains(it) }) return true

    val documentKeywords = listOf(
        "مستند",
        "مستندا",
        "مستند\u064b\u0627",
        "مستندين",
        "ملف",
        "ملفين",
        "مرفق",
        "مرفقين",
        "عقد",
        "pdf",
        "word",
        "docx",
        "excel",
        "xlsx",
        "document",
        "file",
        "attachment"
    )

    val actionKeywords = listOf(
        "حلل",
        "حلّل",
        "لخص",
        "لخّص",
        "اقرأ",
        "قارن",
        "استخرج",
        "analyze",
        "summarize",
        "read",
        "compare",
        "extract"
    )

    val attachIntentKeywords = listOf(
        "سأرفق",
        "سوف أرفق",
        "بارفق",
        "بأرفق",
        "راح أرفق",
        "سارفق",
        "سوف ارفق",
        "ارفقه",
        "أرفقه",
        "i will attach",
        "i'll attach",
        "will attach",
        "going to attach"
    )

    val hasDocumentKeyword = documentKeywords.any { q.contains(it) }
    val hasActionKeyword = actionKeywords.any { q.contains(it) }
    val hasAttachIntentKeyword = attachIntentKeywords.any { q.contains(it) }

    // "summarize the pdf" returns false because it states no intent to attach. "i will attach a
    // file, please summarize it" returns true.
    return hasDocumentKeyword && hasActionKeyword && hasAttachIntentKeyword
}
