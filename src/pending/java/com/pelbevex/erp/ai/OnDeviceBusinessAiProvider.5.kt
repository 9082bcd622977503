/*
 * Answers business questions on the device, then wraps each result as an AiResponse marked
 * on-device. The knowledge path searches the knowledge base, first widening a short follow-up with
 * the last user turn. The language-model path accepts only business prompts, builds a tagged
 * transcript and caps how many tokens are generated. The follow-up helpers keep the previous
 * intent or period when a message gives only a period or starts with a continuation word. Keyword
 * checks run in order, so the first branch that matches wins.
 */
package com.pelbevex.erp.ai

import java.time.LocalDate
import java.util.Locale

// On-device provider: knowledge-base answers, language-model answers,
// follow-up intent resolution, period detection and date parsing.
class OnDeviceBusinessAiProvider(
    private val mobileLanguageModel: PelbevexMobileNanoLm,
    private val mobileKnowledge: PelbevexMobileKnowledgeBase,
) : AiProvider {

    /**
     * Returns null when the knowledge base has no hit, so the caller can try another path.
     * Otherwise it wraps the hit text with fixed model names and Arabic suggestion chips.
     */
    private fun mobileKnowledgeResponse(request: AiRequest): AiResponse? {
        val hit = mobileKnowledge.search(knowledgeQuery(request)) ?: return null
        return AiResponse(
            request.conversationId,
            hit.text,
            "PELBEVEX Native AI",
            "pelbevex-mobile-rag + pelbevex-nano-lm-v3-mobile-int8",
            listOf("pelbevex-mobile-rag", "on-device-knowledge"),
            true,
            false,
            listOf("اشرح بمثال", "لخّص حالة أعمالي الآن", "حلّل المخزون"),
            null,
        )
    }

    private fun knowledgeQuery(request: AiRequest): String {
        val current = request.message.trim()
        // A message longer than 120 characters is treated as self-contained and searched
        // unchanged.
        if (current.length > 120) return current
        val lower = current.lowercase(Locale.ROOT)
        // A message counts as a short follow-up if it opens with a continuation word or contains a
        // word pointing back. Lowercasing affects only the English phrase, because Arabic letters
        // have no case.
        val shortFollowup = lower.startsWith("و") || lower.startsWith("طيب") || lower.startsWith("ثم") ||
            lower.startsWith("وعن") || lower.startsWith("وماذا") || lower.startsWith("what about") ||
            lower.contains("نفسه") || lower.contains("نفسها") || lower.contains("السابق")
        if (!shortFollowup) return current
        // Scanning the history in reverse finds the most recent user turn. For example, a prior
        // turn "ما هو الربح" and the current message "وعن الإيراد" give the query "ما هو الربح وعن
        // الإيراد".
        val previousUser = request.history.asReversed()
            .firstOrNull { it.role.equals("user", ignoreCase = true) }
            ?.content
            ?.trim()
            .orEmpty()
        // The previous user text is capped at 500 characters to keep the query bounded. If there
        // is no earlier user turn, the current message is used alone.
        return if (previousUser.isBlank()) current else "${previousUser.take(500)} $current"
    }

    private fun mobileLanguageResponse(request: AiRequest): AiResponse? {
        val rawPrompt = request.message.trim()
        val prompt = rawPrompt.lowercase(Locale.ROOT)
        // Returns null for non-business prompts, so generation never runs for them.
        if (!isBusinessDomainPrompt(prompt)) return null
        // Bounded transcript: last four history turns plus the current prompt
        val builder = StringBuilder()
        request.history.takeLast(4).forEach { message ->
            val role = if (message.role.equals("user", ignoreCase = true)) "USER" else "ASSISTANT"
            // Newlines are flattened so each turn stays on a single tagged line. Each turn is cut
            // to 360 characters, and blank turns are skipped.
            val clean = message.content.replace('\n', ' ').take(360).trim()
            if (clean.isNotBlank()) builder.append('[').append(role).append("] ").append(clean).append('\n')
        }
        builder.append("[USER] ").append(rawPrompt.take(520)).append('\n')
        // The open [ASSISTANT] tag at the end makes the model continue as the assistant.
        builder.append("[ASSISTANT] ")
        val turns = builder.toString()
        // The RealtimeVoice module gets 38 tokens and every other module gets 56.
        val maxTokens = if (request.currentModule.equals("RealtimeVoice", ignoreCase = true)) 38 else 56
        val generated = mobileLanguageModel.generate(turns, maxTokens) ?: return null
        return AiResponse(
            request.conversationId,
            generated,
            "PELBEVEX Native AI",
            "pelbevex-nano-lm-v3-mobile-int8",
            listOf("pelbevex-mobile-int8-lm", "on-device-language-model"),
            true,
            false,
            listOf("لخّص حالة أعمالي الآن", "اشرح الذمم المدينة", "ما الفرق بين الإيراد والربح؟"),
            null,
        )
    }

    /**
     * Returns true only when the prompt has business vocabulary and also a question phrase such as
     * explain, meaning or difference.
     */
    private fun isConceptualKnowledgeQuestion(prompt: String): Boolean {
        if (!isBusinessDomainPrompt(prompt)) return false
        return hasAny(
            prompt,
            "ما معنى", "ماذا يعني", "ما المقصود", "اشرح", "فسر", "فسّر", "ما الفرق",
            "لماذا", "كيف نحسب", "كيف يتم", "what is", "explain", "difference between",
        )
    }

    private fun isBusinessDomainPrompt(prompt: String): Boolean = hasAny(
        prompt,
        "محاسب", "حساب", "قيد", "ذمم", "ميزان", "ربح", "ايراد", "إيراد", "مصروف", "تكلفة", "مبيع",
        "مشتريات", "مخزون", "صنف", "مورد", "عميل", "فاتورة", "تدفق نقد", "هامش", "موظف", "موارد بشرية",
        "راتب", "رواتب", "حضور", "غياب", "اجاز", "إجاز", "اداء", "أداء", "عقد", "وثيق", "مستند", "تغطية",
        "business", "account", "ledger", "journal", "receivable", "payable", "profit", "revenue",
        "inventory", "sales", "purchase", "supplier", "customer", "invoice", "employee", "payroll", "hr",
    )

    /**
     * The tool list always starts with the intent tag, and distinct removes it if a caller passes
     * it again.
     */
    private fun response(
        request: AiRequest,
        message: String,
        tools: List<String> = emptyList(),
        suggestions: List<String> = emptyList(),
        navigationRoute: String? = null,
    ): AiResponse = AiResponse(
        request.conversationId,
        message,
        "PELBEVEX Native AI",
        "pelbevex-nano-intent-v2",
        (listOf("pelbevex-native-intent-v2") + tools).distinct(),
        true,
        false,
        suggestions,
        navigationRoute,
    )

    private fun resolveFollowupIntent(text: String, predicted: String, previousIntent: String?): String {
        // The order of branches decides ties. Receivables is checked before sales, so "sales
        // receivable" resolves to receivables.
        val direct = when {
            hasAny(text, "الذمم المدينة", "التحصيل", "receivable") -> "receivables"
            hasAny(text, "الذمم الدائنة", "للموردين", "payable") -> "payables"
            hasAny(text, "رواتب", "راتب", "payroll", "salary") -> "payroll"
            hasAny(text, "حضور", "غياب", "attendance", "absent") -> "attendance"
            hasAny(text, "إجاز", "اجاز", "leave") -> "leave"
            hasAny(text, "إعادة طلب", "اعادة طلب", "نواقص", "reorder") -> "reorder"
            hasAny(text, "مخزون", "inventory", "stock") -> "inventory_summary"
            hasAny(text, "مشتريات", "شراء", "purchase") -> "purchases_summary"
            hasAny(text, "مبيعات", "بيع", "sales", "revenue") -> "sales_summary"
            hasAny(text, "محاسبة", "قيود", "accounting", "journal") -> "accounting_summary"
            hasAny(text, "موظف", "الموظفين", "الموظفون", "موارد بشرية", "human resources") -> "hr_summary"
            else -> null
        }
        if (direct != null) return direct
        // A "what is left" question turns a previous sales or receivables intent into receivables,
        // and a previous purchases or payables intent into payables. Any other previous intent
        // falls through.
        if (previousIntent != null && hasAny(text, "المتبقي", "الباقي", "كم باقي", "وش باقي")) {
            if (previousIntent == "sales_summary" || previousIntent == "receivables") return "receivables"
            if (previousIntent == "purchases_summary" || previousIntent == "payables") return "payables"
        }
        // A short message that only names a period reuses the previous intent. For example, "هذا
        // الشهر" has 9 characters, which is within the limit of 28.
        val periodOnly = explicitPeriod(text) != null && text.length <= 28
        if (previousIntent != null && (periodOnly || text.startsWith("و") || text.startsWith("طيب") || text.startsWith("ثم"))) {
            return previousIntent
        }
        return predicted
    }

    /**
     * "today" is checked first, so a message that mentions both today and this month resolves to
     * "today".
     */
    private fun explicitPeriod(prompt: String): String? = when {
        hasAny(prompt, "اليوم", "today") -> "today"
        hasAny(prompt, "أمس", "امس", "البارح", "yesterday") -> "yesterday"
        hasAny(prompt, "هذا الأسبوع", "هذا الاسبوع", "الأسبوع الحالي", "الاسبوع الحالي", "this week") -> "this_week"
        hasAny(prompt, "هذا الشهر", "الشهر الحالي", "this month") -> "this_month"
        hasAny(prompt, "هذه السنة", "هذه السنه", "السنة الحالية", "السنه الحاليه", "this year") -> "this_year"
        else -> null
    }

    /**
     * Falls back to "current" unless the prompt names a period or continues a turn that already
     * had one.
     */
    private fun periodFromPrompt(prompt: String, previousPeriod: String?): String =
        explicitPeriod(prompt) ?: if ((prompt.startsWith("و") || prompt.startsWith("طيب") || prompt.startsWith("ثم")) && previousPeriod != null) previousPeriod else "current"

    /**
     * Only the first ten characters are parsed, so a timestamp that begins with an ISO date yields
     * that date. Any parse failure returns null.
     */
    private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()
}
