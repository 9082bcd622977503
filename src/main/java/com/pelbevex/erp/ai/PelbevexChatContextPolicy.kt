/*
 * Bounds chat history before it is sent and picks a reasoning level for each prompt. Both methods
 * are stateless and can be called in any order.
 */
package com.pelbevex.erp.ai

object PelbevexChatContextPolicy {
    const val MAX_WIRE_HISTORY = 48
    private const val MAX_HISTORY_CHARS = 64_000

    // Keeps the most recent user/assistant messages that fit the count and character limits, oldest first.
    fun bounded(history: List<AiHistoryMessage>): List<AiHistoryMessage> {
        if (history.isEmpty()) return emptyList()
        val result = mutableListOf<AiHistoryMessage>()
        var used = 0
        // Walking from newest to oldest keeps the latest messages, and inserting at index 0
        // restores chronological order.
        for (item in history.asReversed()) {
            val role = item.role.trim().lowercase()
            val content = item.content.trim()
            if (role !in setOf("user", "assistant") || content.isBlank()) continue
            // Once 48 messages are kept, every older message is skipped, although the loop still
            // runs to the end.
            if (result.size >= MAX_WIRE_HISTORY) continue
            val length = content.length.coerceAtMost(20_000)
            // An over-budget message is skipped, but a smaller older one may still fit. For
            // example, with 60,000 characters used, a 5,000-character message is dropped and a
            // 3,000-character one is kept.
            if (result.isNotEmpty() && used + length > MAX_HISTORY_CHARS) continue
            result.add(0, AiHistoryMessage(role, content.take(20_000)))
            used += length
        }
        return result.toList()
    }

    fun reasoningLevel(prompt: String, preferred: String, agentEnabled: Boolean): String {
        if (agentEnabled) return "high"
        val text = prompt.trim().lowercase()
        if (text.isBlank()) return preferred
        val analyticalSignals = listOf(
            "حلل", "حلّل", "قارن", "لماذا", "ليش", "ليه", "وش السبب", "استنتج",
            "خطط", "خطة", "توقع", "تنبؤ", "سيناريو", "ماذا لو", "السبب", "الأسباب",
            "رتب", "رتّب", "الأولوية", "اولويه", "أولوية", "احسب", "حساب", "نسبة", "هامش",
            "analyze", "compare", "why", "plan", "forecast", "scenario", "what if", "calculate"
        )
        val multiPart = text.count { it == '?' || it == '؟' } >= 2 ||
            text.contains(" ثم ") || text.contains(" وبعد ذلك ") || text.contains(" وبعدها ") ||
            text.contains(" كذلك ") || text.contains(" and then ")
        val complex = text.length >= 420 || analyticalSignals.count { text.contains(it) } >= 2 || multiPart
        // A preferred level of "low" is never raised, even for a complex prompt.
        return if (complex && preferred != "low") "high" else preferred
    }
}
