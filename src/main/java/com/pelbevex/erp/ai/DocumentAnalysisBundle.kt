/*
 * Holds the extraction results for a set of attached files plus batch-level warnings, and turns
 * them into one prompt text for a language model and a short list of follow-up questions.
 * Readability and support flags come from each DocumentExtraction; the bundle only filters and
 * formats them. Callers can check isUsable before building the prompt, since groundedPrompt lists
 * every file, readable or not, with a placeholder line for those without text.
 */
package com.pelbevex.erp.ai

data class DocumentAnalysisBundle(
    val files: List<DocumentExtraction>,
    val warnings: List<String>,
) {
    /**
     * Recomputed on every access, so it always reflects the current files list; isUsable depends
     * on it.
     */
    val readableFiles: List<DocumentExtraction> get() = files.filter { it.hasReadableText }
    val unsupportedFiles: List<DocumentExtraction> get() = files.filter { it.unsupported }

    fun isUsable(): Boolean = readableFiles.isNotEmpty()

    fun groundedPrompt(userQuestion: String): String {
        val sb = StringBuilder()
        sb.appendLine("[PELBEVEX DOCUMENT INTELLIGENCE — Stage969]")
        sb.appendLine("المطلوب من المستخدم: $userQuestion")
        sb.appendLine("قواعد إلزامية:")
        sb.appendLine("1) أجب فقط من محتوى المرفقات المستخرج أدناه ومن السؤال الحالي. لا تخترع نصًا أو بندًا أو رقمًا غير موجود.")
        sb.appendLine("2) إذا كانت معلومة غير موجودة أو غير مقروءة، قل بوضوح: «غير موجودة في النص المستخرج» أو «غير مقروءة بما يكفي». ")
        sb.appendLine("3) عند المقارنة بين مستندات، افصل كل مستند باسمه واذكر الفروق المدعومة فقط.")
        sb.appendLine("4) عند تحليل عقد، ميّز بين: بند موجود صراحة، استنتاج يحتاج مراجعة بشرية، ومعلومة غير متوفرة.")
        sb.appendLine("5) لا تعتبر OCR أو استخراج PDF دقيقًا 100%؛ نبه إلى أي تحذير أو ثقة منخفضة.")
        sb.appendLine("6) استخدم إحالات داخل الإجابة بصيغة [مرفق 1]، [مرفق 2] عندما تنسب معلومة إلى ملف.")
        sb.appendLine()
        files.forEach { file ->
            sb.appendLine("[مرفق ${file.index}] ${file.name}")
            sb.appendLine("النوع: ${file.kind.name.lowercase()} | MIME: ${file.mimeType}")
            // Optional metadata lines are written only when the extraction supplied a value.
            file.pageCount?.let { sb.appendLine("الصفحات: $it") }
            file.sheetCount?.let { sb.appendLine("أوراق العمل المقروءة: $it") }
            file.confidence?.let { sb.appendLine("ثقة OCR التقريبية: $it%") }
            if (file.warnings.isNotEmpty()) sb.appendLine("تحذيرات: ${file.warnings.joinToString(" | ")}")
            if (file.text.isNotBlank()) {
                sb.appendLine("--- النص المستخرج ---")
                // Each file's text is cut to its first 18,000 characters, so one long attachment
                // cannot crowd out the rest before the overall cap applies.
                sb.appendLine(file.text.take(MAX_TEXT_PER_FILE))
                sb.appendLine("--- نهاية النص ---")
            } else {
                sb.appendLine("--- لم يتم استخراج نص موثوق من هذا المرفق ---")
            }
            sb.appendLine()
        }
        if (warnings.isNotEmpty()) {
            sb.appendLine("[تحذيرات عامة]")
            warnings.forEach { sb.appendLine("- $it") }
        }
        // The whole prompt, rules and headers included, is capped at 68,000 characters; with four
        // full 18,000-character texts (72,000) the tail of the last file and the general warnings
        // are cut off.
        return sb.toString().take(MAX_BUNDLE_TEXT)
    }

    fun defaultSuggestions(userQuestion: String): List<String> {
        val q = userQuestion.lowercase()
        // Branches are tried in order on the lowercased question, so a question that mentions both
        // comparing and a contract gets the comparison suggestions.
        return when {
            q.contains("قارن") || q.contains("مقارنة") || q.contains("compare") -> listOf(
                "اعرض الفروقات في جدول مختصر",
                "ما أهم اختلاف يحتاج مراجعة؟",
                "اذكر ما لا يمكن تأكيده من المستندات"
            )
            q.contains("عقد") || q.contains("contract") -> listOf(
                "لخّص البنود الرئيسية",
                "ما البنود التي تحتاج مراجعة بشرية؟",
                "استخرج المدد والمبالغ والالتزامات"
            )
            q.contains("فاتورة") || q.contains("invoice") || q.contains("عرض سعر") -> listOf(
                "استخرج الأصناف والكميات والأسعار",
                "تحقق من الإجماليات الظاهرة",
                "لخّص الفروقات المهمة"
            )
            else -> listOf(
                "لخّص هذا المستند",
                "استخرج أهم الأرقام والتواريخ",
                "ما المعلومات غير الواضحة في الملف؟"
            )
        }
    }

    companion object {
        private const val MAX_BUNDLE_TEXT = 68_000
        private const val MAX_TEXT_PER_FILE = 18_000
    }
}
