/*
 * Decides whether a user's request should go to a web search and, if so, builds the query to send.
 * decide lowercases and trims the text, then checks it against keyword lists and regexes: explicit
 * search phrasing, internal ERP wording, freshness, verification and general-knowledge cues. The
 * privacy check and query cleanup run only after a search is warranted, and both work on the raw
 * text. Each call returns an Outcome that holds either a block reason or a cleaned query; the
 * object keeps no state between calls.
 */
package com.pelbevex.erp.ai

import java.util.Locale

object PelbevexWebSearchPolicy {
    /**
     * forceWeb marks the request as explicit whatever its wording, but it still has to pass the
     * privacy check and the query-length check.
     */
    fun decide(rawText: String, forceWeb: Boolean = false): Outcome {
        val text = normalize(rawText)
        // Empty or whitespace-only input never searches and is never marked explicit.
        if (text.isBlank()) return Outcome(false, false)

        val explicitSignals = listOf(
            "ابحث في الانترنت", "ابحث على الانترنت", "ابحث بالانترنت", "ابحث عبر الانترنت",
            "ابحث في الإنترنت", "ابحث على الإنترنت", "ابحث عبر الإنترنت",
            "بحث الانترنت", "بحث الإنترنت", "من الانترنت", "من الإنترنت",
            "في الويب", "على الويب", "ابحث في الويب", "ابحث الويب",
            "تحقق من الانترنت", "تحقق من الإنترنت", "تحقق عبر الانترنت", "تحقق عبر الإنترنت",
            "اعطني المصادر", "أعطني المصادر", "اظهر المصادر", "أظهر المصادر",
            "مع المصادر", "مع الروابط", "الموقع الرسمي", "مصدر رسمي", "مصادر رسمية",
            "search the web", "search online", "web search", "look up online",
            "browse the web", "show sources", "with sources", "official website", "official source"
        )
        // Tolerates transcription variants: a search verb, up to two words, then internet/web.
        val asrTolerantExplicit = Regex(
            """(?:ابحث|إبحث)\s+(?:\S+\s+){0,2}(?:(?:في|على|عبر)\s+)?(?:الانترنت|الإنترنت|الويب)"""
        ).containsMatchIn(text)
        // A request that starts with a bare search command counts as explicit.
        val bareSearchCommand = Regex("""^(?:ابحث|إبحث|بحث|search)\b""", RegexOption.IGNORE_CASE).containsMatchIn(text)
        // An explicit request skips the internal-only test below, so ERP words in it cannot stop a
        // search the user asked for directly.
        val explicit = forceWeb || explicitSignals.any(text::contains) || asrTolerantExplicit || bareSearchCommand

        // عبارات بحث عامة، لكنها إن كانت تخص ERP/أعمال المستخدم داخليًا لا تتحول للويب.
        val erpOnlySignals = listOf(
            "مبيعات اليوم", "مشتريات اليوم", "مخزون اليوم", "رصيدي", "ذمم", "فاتورتي", "فواتيري",
            "المخزون عندي", "مبيعات شركتي", "مشتريات شركتي", "موظفي", "رواتب", "صنف",
            "فاتورة", "عميل", "مورد", "مخزون", "erp", "داخل النظام", "داخل اوتسبي",
            "داخل pelbevex", "بيانات شركتي", "بيانات الشركة", "سياسة الشركة", "ذاكرة المؤسسة",
            "ذاكرة الشركة"
        )
        // These are plain substring matches, so a short term such as "erp" or "صنف" also matches
        // inside a longer word.
        val looksInternalOnly = erpOnlySignals.any(text::contains)

        val searchVerbs = listOf(
            "ابحث عن", "دور على", "فتش عن", "find information", "look up", "search for"
        )
        val freshSignals = listOf(
            "آخر اخبار", "آخر أخبار", "احدث اخبار", "أحدث أخبار", "اليوم", "الآن",
            "حاليا", "حالياً", "اخر تحديث", "آخر تحديث", "أحدث", "السعر الحالي",
            "الحالي", "الحالية", "هذا الأسبوع", "هذا الاسبوع", "latest", "today", "current", "current price", "right now", "this week"
        )
        val verificationSignals = listOf(
            "تحقق من", "تأكد من", "تاكد من", "هل صحيح", "هل ما زال", "هل لازال",
            "مصدر", "مصادر", "رابط", "روابط", "verify", "check whether", "source", "sources", "link", "links"
        )

        // Internal wording outranks the general-knowledge test, so an ERP term in a question keeps
        // it off the web.
        val generalKnowledge = !looksInternalOnly && looksLikeGeneralKnowledgeQuestion(text)

        // Freshness and verification words are too common to count alone; they also need an
        // external-topic cue. For example, "show me the latest draft" hits "latest" but no
        // external signal, so it does not search.
        val should = explicit || (!looksInternalOnly && searchVerbs.any(text::contains)) ||
            (!looksInternalOnly && freshSignals.any(text::contains) && looksLikeExternalKnowledge(text)) ||
            (!looksInternalOnly && verificationSignals.any(text::contains) && looksLikeExternalKnowledge(text)) ||
            generalKnowledge

        if (!should) return Outcome(false, false)
        // A blocked outcome still reports shouldResearch as true, so the caller can show the
        // reason instead of silently answering without a search.
        privacyBlockReason(rawText)?.let { return Outcome(true, explicit, blockedReason = it) }

        val query = sanitizeQuery(rawText)
        // The cleanup can strip away everything but the command words, for example a bare "ابحث".
        // In that case the request is blocked rather than sent as an empty query.
        if (query.length < 2) return Outcome(true, explicit, blockedReason = "استعلام البحث أصبح فارغًا بعد إزالة البيانات الحساسة.")
        return Outcome(true, explicit, sanitizedQuery = query)
    }

    /**
     * Creative requests are ruled out first, so a request to translate something is never treated
     * as a knowledge question even if it contains a question word.
     */
    private fun looksLikeGeneralKnowledgeQuestion(text: String): Boolean {
        val creativeSignals = listOf("اكتب لي", "صغ لي", "اعد صياغة", "أعد صياغة", "لخص هذا", "صحح", "ترجم", "قصيدة", "قصة", "write me", "rewrite", "summarize this", "translate", "poem", "story")
        if (creativeSignals.any(text::contains)) return false

        val questionSignals = listOf("ما هو", "ما هي", "ما معنى", "ماذا يعني", "اشرح", "اشرح لي", "فسر", "فسّر", "لماذا", "كيف يعمل", "كيف تعمل", "كيف يمكن", "ما الفرق", "ما الفارق", "قارن بين", "من هو", "من هي", "متى", "أين", "اين", "ما سبب", "ما أسباب", "ما اسباب", "ما أنواع", "ما انواع", "اذكر", "عرّف", "عرف", "what is", "what are", "what does", "explain", "why", "how does", "how do", "difference between", "compare", "who is", "when did", "where is", "define")
        // A question phrase must open the text or follow a space. Its end is not bounded, so
        // "explain" also matches "explaining".
        if (questionSignals.any { text.startsWith(it) || text.contains(" $it") }) return true

        val domainSignals = listOf("علم", "علوم", "تاريخ", "جغرافيا", "فيزياء", "كيمياء", "أحياء", "رياضيات", "إحصاء", "اقتصاد", "برمجة", "تقنية", "حاسوب", "ذكاء اصطناعي", "شبكات", "قواعد بيانات", "فضاء", "طب", "دواء", "science", "history", "geography", "physics", "chemistry", "biology", "math", "statistics", "economics", "programming", "technology", "computer", "artificial intelligence", "database", "medicine")
        // Without an opening phrase, both a trailing question mark and a subject word are needed:
        // "history of rome?" qualifies, "history of rome" does not.
        return (text.endsWith("؟") || text.endsWith("?")) && domainSignals.any(text::contains)
    }

    private fun looksLikeExternalKnowledge(text: String): Boolean {
        val signals = listOf(
            "خبر", "اخبار", "أخبار", "سعر", "عملة", "دولار", "ريال", "شركة", "منتج", "جهاز", "هاتف",
            "نظام", "قانون", "ضريبة", "لائحة", "وزارة", "سوق", "اقتصاد", "تقنية",
            "android", "iphone", "طقس", "الطقس", "رئيس", "وزير", "مدير تنفيذي",
            "مباراة", "موعد", "رحلة", "فندق", "مطعم", "إصدار", "اصدار", "تحديث",
            "news", "price", "weather", "market", "law", "regulation", "technology", "president", "minister", "ceo", "match", "schedule", "release"
        )
        // Falls back to the general-knowledge test, so a freshness word combined with a question
        // opener qualifies even when no topical keyword is present.
        return signals.any(text::contains) || looksLikeGeneralKnowledgeQuestion(text)
    }

    /**
     * Returns a user-facing message explaining the block, or null when nothing sensitive is found.
     */
    private fun privacyBlockReason(raw: String): String? {
        val lower = normalize(raw)
        val secretWords = listOf(
            "كلمة المرور", "كلمه المرور", "password", "passcode", "رمز التحقق", "otp",
            "api key", "مفتاح api", "access token", "refresh token", "secret key", "client secret"
        )
        if (secretWords.any { lower.contains(it) }) {
            return "لن أرسل هذا الاستعلام للويب لأنه يبدو أنه يحتوي على كلمة مرور أو رمز تحقق أو مفتاح سري. احذف القيمة الحساسة ثم أعد البحث."
        }

        val email = Regex("""[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}""", RegexOption.IGNORE_CASE)
        // Matches an optional plus, then a digit, at least eight digits, spaces or hyphens, and a
        // closing digit, with no word character on either side. "0551234567" matches; a four-digit
        // year does not.
        val phoneOrAccount = Regex("""(?<!\w)\+?\d[\d\s-]{8,}\d(?!\w)""")
        if (email.containsMatchIn(raw) || phoneOrAccount.containsMatchIn(raw)) {
            return "حماية الخصوصية منعت إرسال بريد/رقم مباشر إلى محرك البحث. استخدم وصفًا عامًا بدل المعرّف الشخصي أو المالي."
        }
        return null
    }

    private fun sanitizeQuery(raw: String): String {
        // Works on the raw text so the query keeps its original letter case; only runs of
        // whitespace are collapsed.
        var q = raw.trim().replace(Regex("\\s+"), " ")
        val prefixes = listOf(
            "ابحث في الانترنت عن", "ابحث على الانترنت عن", "ابحث بالانترنت عن", "ابحث عبر الانترنت عن",
            "ابحث في الإنترنت عن", "ابحث على الإنترنت عن", "ابحث عبر الإنترنت عن",
            "ابحث في الويب عن", "search the web for", "search online for", "web search for", "look up online"
        )
        val lower = q.lowercase(Locale.ROOT)
        // The match is made on the lowercased copy, but the prefix length is dropped from q. If no
        // listed prefix matches, the tolerant internet/web pattern runs first, then a bare search
        // verb. For example, "ابحث في الانترنت عن سعر الذهب" becomes "سعر الذهب".
        prefixes.firstOrNull { lower.startsWith(it.lowercase(Locale.ROOT)) }?.let { q = q.drop(it.length).trim() } ?: run {
            q = Regex("""^(?:ابحث|إبحث)\s+(?:\S+\s+){0,2}(?:(?:في|على|عبر)\s+)?(?:الانترنت|الإنترنت|الويب)\s*(?:عن\s*)?""", RegexOption.IGNORE_CASE).replaceFirst(q, "").trim()
            q = Regex("""^(?:ابحث|إبحث|دور|دوّر|فتش)(?:\s+|$)(?:عن(?:\s+|$))?""", RegexOption.IGNORE_CASE).replaceFirst(q, "").trim()
        }

        // Strip leading requests for sources/links and trailing mentions of them.
        q = Regex("""^(?:اعطني|أعطني|اظهر|أظهر)\s+(?:لي\s+)?(?:المصادر|مصادر|الروابط|روابط)\s+(?:عن\s+|لـ?\s*)?""", RegexOption.IGNORE_CASE).replaceFirst(q, "").trim()
        // Anchored at the end, so only a trailing mention is removed: "سعر الذهب مع المصادر"
        // becomes "سعر الذهب".
        q = Regex("""\s+(?:مع|و)?\s*(?:المصادر|مصادر|الروابط|روابط)(?:\s+(?:الموثوقة|الرسمية))?\s*$""", RegexOption.IGNORE_CASE).replace(q, "").trim()
        q = Regex("""^(?:تحقق|تأكد|تاكد)\s+(?:من\s+)?""", RegexOption.IGNORE_CASE).replaceFirst(q, "").trim()
        // Caps the outgoing query at 600 characters.
        return q.take(600)
    }

    /**
     * Used only for matching; Locale.ROOT keeps lowercasing of the Latin signals independent of
     * the device locale.
     */
    private fun normalize(value: String): String = value.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()

    /**
     * When shouldResearch is true, decide fills in either blockedReason or a non-empty
     * sanitizedQuery, never both.
     */
    data class Outcome(
        val shouldResearch: Boolean,
        val explicit: Boolean,
        val blockedReason: String? = null,
        val sanitizedQuery: String = ""
    )
}
