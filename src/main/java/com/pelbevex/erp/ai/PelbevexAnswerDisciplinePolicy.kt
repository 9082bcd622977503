/*
 * Builds bracketed instruction lines that hold an AI answer to the current question's scope,
 * evidence and brevity. It also builds a fixed Arabic reply saying reliable information is
 * lacking. Both take the user's text through visibleQuestion, which skips bracketed lines.
 */
package com.pelbevex.erp.ai

object PelbevexAnswerDisciplinePolicy {
    /**
     * The echoed question is cut to 500 characters and left out entirely when no visible line
     * exists.
     */
    fun promptPrefix(userQuestion: String): String = buildString {
        val visible = visibleQuestion(userQuestion)
        appendLine("[Stage968 answer discipline: Answer the CURRENT user question directly and stay inside its scope. Do not expand into unrelated ERP modules, reports, risks, or recommendations unless the user asked for them.]")
        appendLine("[Stage968 relevance: Use conversation history only to resolve pronouns/follow-ups. The current question has priority over older topics.]")
        appendLine("[Stage968 evidence: Never invent a fact, number, ERP value, source, action result, or cause. Distinguish known data from inference.]")
        appendLine("[Stage968 uncertainty: If reliable information is missing, say clearly in natural Arabic that you do not have enough information to answer accurately, briefly state what you understood, and ask only for the one missing detail needed. Do not fill gaps with guesses.]")
        appendLine("[Stage968 brevity: For a narrow question, give a narrow answer first. Add detail only when it directly supports that answer.]")
        if (visible.isNotBlank()) appendLine("[Stage968 current question: ${visible.take(500)}]")
    }

    /**
     * A blank question falls back to a generic Arabic phrase, and the quoted text is capped at 220
     * characters.
     */
    fun noReliableAnswer(rawQuestion: String): String {
        val question = visibleQuestion(rawQuestion)
        return "لا أملك معلومات موثوقة كافية للإجابة بدقة على «${question.ifBlank { "سؤالك الحالي" }.take(220)}». " +
            "فهمت السؤال، لكنني لا أريد أن أخمّن أو أختلق إجابة. إذا كان يعتمد على بياناتك فتأكد من توفر/مزامنة البيانات المطلوبة، وإذا كان يحتاج معلومة حديثة يمكنك طلب البحث في الإنترنت."
    }

    /**
     * Example: "[ctx]\n\n  What is stock?" yields "What is stock?". Input with only blank or
     * bracketed lines yields an empty string.
     */
    fun visibleQuestion(raw: String): String = raw.lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() && !it.startsWith("[") }.orEmpty()
}
