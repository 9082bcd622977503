/*
 * Routes an AI chat request between an on-device provider and a laptop-local provider, and never
 * reaches any other backend. chat uses shouldPreferOnDeviceFirst to pick which provider to try
 * first, then falls back to the other one. When both fail, chat still returns a successful canned
 * response built by PelbevexAnswerDisciplinePolicy. Requests sent to the laptop provider pass
 * through enrichedRequest, which attaches ERP context from localContext when the caller supplied
 * none. Each provider result is checked for a CancellationException before it is used, so
 * cancellation ends the call instead of counting as a failure that starts the fallback.
 */
package com.pelbevex.erp.ai

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Implements AiProvider itself, so it can stand wherever a single provider is expected while
 * delegating to the two wrapped ones.
 */
class LocalOnlyAiProvider(
    private val onDevice: AiProvider,
    private val laptopLocal: AiProvider,
    private val localContext: LocalErpAiContextProvider
) : AiProvider {
    /**
     * Used only to check whether a message parses to a non-blank intent; the parse result never
     * changes the request that is sent on.
     */
    private val routingNlu = PelbevexArabicBusinessNlu()

    override suspend fun chat(request: AiRequest): Result<AiResponse> {
        // SmartAssistant requests go only to laptopLocal, and its result is returned as is,
        // whether success or failure, so they never reach onDevice or the canned fallback.
        if (request.currentModule.equals("SmartAssistant", ignoreCase = true)) {
            return laptopLocal.chat(enrichedRequest(request)).alsoThrowCancellationIfPresent()
        }
        if (shouldPreferOnDeviceFirst(request)) {
            // The on-device call gets the caller's request with only the model changed, so no ERP
            // context is built unless the laptop call is reached.
            val deviceResult = onDevice
                .chat(request.copy(model = "pelbevex-on-device"))
                .alsoThrowCancellationIfPresent()
            if (deviceResult.isSuccess) {
                return deviceResult
            }
            val laptopResult = laptopLocal
                .chat(enrichedRequest(request))
                .alsoThrowCancellationIfPresent()
            if (laptopResult.isSuccess) {
                return laptopResult
            }
        } else {
            val laptopResult = laptopLocal
                .chat(enrichedRequest(request))
                .alsoThrowCancellationIfPresent()
            if (laptopResult.isSuccess) {
                return laptopResult
            }
            val deviceResult = onDevice
                .chat(request.copy(model = "pelbevex-on-device"))
                .alsoThrowCancellationIfPresent()
            if (deviceResult.isSuccess) {
                return deviceResult
            }
        }
        // Both local providers failed: answer with a disciplined "no reliable answer" response.
        return Result.success(
            AiResponse(
                request.conversationId,
                PelbevexAnswerDisciplinePolicy.noReliableAnswer(request.message),
                "PELBEVEX Native AI",
                "pelbevex-nano-intent-v2",
                listOf("pelbevex-native-only-policy", "enterprise-rag-unavailable"),
                true,
                false,
                listOf(
                    "ما المعلومة التي تحتاجها تحديدًا؟",
                    "أجب بما هو متاح فقط",
                    "ابحث عن المعلومة في الإنترنت"
                ),
                null
            )
        )
    }

    /**
     * A localErpContext supplied by the caller wins, and localContext.build runs only when it is
     * null. Any build failure other than cancellation yields null, so the laptop call still goes
     * ahead without context. Cancellation is rethrown so the coroutine stops.
     */
    private suspend fun enrichedRequest(request: AiRequest): AiRequest {
        return request.copy(
            model = "pelbevex-native-laptop",
            localErpContext = request.localErpContext ?: try {
                localContext.build(request)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Throwable) {
                null
            }
        )
    }

    /**
     * Providers report errors inside Result, so without this check a cancelled coroutine would
     * look like an ordinary failure and start the next provider; rethrowing it stops the whole
     * chain.
     */
    private fun Result<AiResponse>.alsoThrowCancellationIfPresent(): Result<AiResponse> {
        val error = exceptionOrNull()
        if (error is CancellationException) {
            throw error
        }
        return this
    }

    // Short assistant/voice prompts that the local NLU or fixed signals can handle go to the on-device model first.
    private fun shouldPreferOnDeviceFirst(request: AiRequest): Boolean {
        val isAssistantSurface = request.currentModule.equals("SmartAssistant", ignoreCase = true) ||
            request.currentModule.equals("RealtimeVoice", ignoreCase = true)
        if (!isAssistantSurface) return false
        if (request.containsAttachment) return false
        if (request.currentPage.contains("Agent", ignoreCase = true) || request.currentPage.contains("Tools", ignoreCase = true)) return false
        val message = request.message.trim()
        // Length is measured after trimming, and voice gets the tighter limit. For example, a
        // 230-character RealtimeVoice message returns false and goes to the laptop first, while
        // the same text under SmartAssistant (limit 260) goes on to the keyword checks.
        val maxDeviceFirstChars = if (request.currentModule.equals("RealtimeVoice", ignoreCase = true)) 220 else 260
        if (message.length > maxDeviceFirstChars) return false
        val normalized = message.lowercase(Locale.ROOT)
        val companyKnowledgeSignals = listOf(
            "ذاكرة المؤسسة",
            "ذاكره المؤسسه",
            "ذاكرة الشركة",
            "ذاكره الشركه",
            "سياسة الشركة",
            "سياسه الشركه",
            "سياسات الشركة",
            "إجراءات الشركة",
            "اجراءات الشركه",
            "قرار الإدارة",
            "قرار الادارة",
            "قرارات الإدارة",
            "حسب سياسة",
            "حسب سياسه",
            "مستندات الشركة",
            "وثائق الشركة",
            "احفظ في ذاكرة",
            "احفظ في ذاكره",
            "تذكر أن",
            "تذكر ان",
            "احفظ لي أن",
            "احفظ لي ان",
            "company memory",
            "company knowledge",
            "company policy",
            "company procedure",
            "management decision"
        )
        // This check runs before the NLU, so a message about company memory, policy or decisions
        // goes to the laptop first even if it also parses to an intent. Matching is a plain
        // substring search on lowercased text, and spelling variants are listed separately because
        // no other normalization is done.
        if (companyKnowledgeSignals.any { normalized.contains(it) }) return false
        // A parser exception counts the same as no intent. Any non-blank intent is enough to
        // prefer the on-device provider.
        val localIntent = runCatching { routingNlu.parse(request.message).intent }.getOrNull()
        if (!localIntent.isNullOrBlank()) return true
        val deterministicAssistantSignals = listOf(
            "غير طبيعي",
            "غير طبيعية",
            "شذوذ",
            "تنبيهات الأعمال",
            "تنبيهات الشركة",
            "راقب أعمالي",
            "راقب اعمالي",
            "anomaly detection",
            "business anomalies",
            "business alerts",
            "مستشار المشتريات",
            "توصيات الشراء",
            "خطة شراء",
            "خطة الشراء",
            "ماذا أشتري",
            "ماذا اشتري",
            "وش أشتري",
            "وش اشتري",
            "كم أشتري",
            "كم اشتري",
            "كم أطلب",
            "كم اطلب",
            "من أي مورد",
            "من اي مورد",
            "المورد الأنسب",
            "المورد الانسب",
            "متى أطلب",
            "متى اطلب",
            "إعادة الطلب",
            "اعادة الطلب",
            "أعلى سعر لمنتج",
            "اعلى سعر لمنتج",
            "أغلى صنف",
            "اغلى صنف",
            "متى يتوقع نفادها",
            "متى يتوقع نفاده",
            "when will it run out",
            "procurement advisor",
            "smart procurement",
            "which supplier",
            "reorder timing"
        )
        if (deterministicAssistantSignals.any { normalized.contains(it) }) return true
        // A message with no intent and no fixed signal goes on-device first only when speed is
        // fast, reasoning is not high and none of the deep-analysis phrases appear. For example, a
        // fast request containing "full report" returns false.
        if (!request.speed.equals("fast", ignoreCase = true)) return false
        if (request.reasoningLevel.equals("high", ignoreCase = true)) return false
        val deepSignals = listOf(
            "حلل بالتفصيل",
            "حلّل بالتفصيل",
            "تقرير كامل",
            "خطة شاملة",
            "سيناريوهات",
            "قارن بالتفصيل",
            "لماذا",
            "الاسباب",
            "الأسباب",
            "what if",
            "deep analysis",
            "full report",
            "detailed",
            "scenario"
        )
        return deepSignals.none { signal -> normalized.contains(signal) }
    }
}
