/*
 * Answers small-talk prompts as an on-device AiProvider, using the Arabic business NLU only to
 * normalize the prompt text. conversationalResponse tests that text against phrase groups in a
 * fixed order: blank input, runtime or hearing checks, greetings, then thanks. The first group
 * that matches builds a reply with tags and optional follow-up suggestions.
 */
package com.pelbevex.erp.ai

class OnDeviceBusinessAiProvider(private val businessNlu: PelbevexArabicBusinessNlu) : AiProvider {
    // Replies to empty prompts, status checks, greetings and thanks; null for any other prompt.
    private fun conversationalResponse(request: AiRequest, prompt: String): AiResponse? {
        // Every phrase check below runs on this normalized text, not on the raw prompt.
        val normalized = businessNlu.normalize(prompt)
        if (normalized.isBlank()) {
            return response(request, "اكتب سؤالك أو طلبك، وسأساعدك محليًا في الأعمال والمحاسبة والموارد البشرية.", listOf("conversation-control"))
        }
        // Status and hearing checks come before greetings, so a prompt that contains both kinds of
        // phrase gets the status reply.
        if (hasAny(normalized, "هل تعمل", "هل انت تعمل", "هل أنت تعمل", "هل شغال", "هل انت شغال", "شغال", "تعمل الان", "تعمل الآن", "هل النظام يعمل", "هل الذكاء يعمل", "تسمعني", "هل تسمعني", "سامعني", "هل انت سامعني", "هل أنت سامعني", "اسمعني", "أسمعني", "صوتي واضح", "هل صوتي واضح", "are you working", "are you running", "is it working", "test ai")) {
            return response(request, if (hasAny(normalized, "تسمعني", "سامعني", "اسمعني", "أسمعني", "صوتي واضح")) "نعم، أسمعك. تفضل وتكلم معي مباشرة." else "نعم، أعمل الآن محليًا داخل PELBEVEX. اسألني عن المبيعات أو المشتريات أو المخزون أو المحاسبة أو الموارد البشرية، وسأستخدم بيانات ERP المحلية المصرح بها عند الحاجة.", listOf("conversation-control", "local-runtime-status"), listOf("لخّص حالة أعمالي الآن", "حلّل المخزون", "حلّل الوضع المالي"))
        }
        if (hasAny(normalized, "السلام عليكم", "مرحبا", "مرحباً", "اهلا", "أهلا", "هلا", "hello", " hi ", "hey")) {
            return response(request, "مرحبًا بك. أنا PELBEVEX AI المحلي، جاهز لمساعدتك في أعمالك ومحاسبتك ومواردك البشرية.", listOf("conversation-control"), listOf("لخّص حالة أعمالي الآن", "كم مبيعات اليوم؟", "ما وضع المخزون؟"))
        }
        // Thanks is checked last, so a prompt that also contains a greeting or a status phrase
        // never reaches this reply.
        if (hasAny(normalized, "شكرا", "شكراً", "مشكور", "يعطيك العافيه", "يعطيك العافية", "thanks", "thank you")) {
            return response(request, "العفو. أنا جاهز للطلب التالي.", listOf("conversation-control"))
        }
        return null
    }
}
