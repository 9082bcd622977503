/*
 * Answers a chat request on the device and wraps any failure in a Result, rethrowing only
 * cancellation. The conversational, identity and navigation handlers are tried first, in that
 * order. Conceptual questions are then sent to the knowledge base and the language model. Every
 * other question must be answered from the tenant's locally synced ERP snapshot. Each resolved
 * business intent is stored in conversation memory, so a later follow-up can reuse its period and
 * entity.
 */
package com.pelbevex.erp.ai

import android.content.Context
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.sync.NativeSyncRepository
import java.util.concurrent.CancellationException

class OnDeviceBusinessAiProvider(
    context: Context,
    private val authRepository: AuthRepository,
    private val syncRepository: NativeSyncRepository
) : AiProvider {
    private val nativeIntentModel = PelbevexNativeIntentModel(context.applicationContext)
    private val mobileLanguageModel = PelbevexMobileNanoLm(context.applicationContext)
    private val mobileKnowledge = PelbevexMobileKnowledgeBase(context.applicationContext)
    private val businessNlu = PelbevexArabicBusinessNlu()
    private val conversationMemory = PelbevexConversationMemory()

    override suspend fun chat(request: AiRequest): Result<AiResponse> = runCatching {
        val prompt = normalizePrompt(request.message)
        conversationalResponse(request, prompt)?.let { return@runCatching it }
        identityResponse(request, prompt)?.let { return@runCatching it }
        navigationResponse(request, prompt)?.let { return@runCatching it }
        // Conceptual questions need no tenant or snapshot. The knowledge base is tried before the
        // language model, and if both return null the request fails as unsupported.
        if (isConceptualKnowledgeQuestion(prompt)) {
            return@runCatching mobileKnowledgeResponse(request)
                ?: mobileLanguageResponse(request)
                ?: throw OnDeviceAiUnsupported("PELBEVEX mobile knowledge/LM could not safely answer this conceptual prompt")
        }

        // The request's tenant wins over the cached session user's tenant, and a blank id counts
        // as missing.
        val tenantId = request.tenantId?.takeIf { it.isNotBlank() }
            ?: authRepository.cachedSessionUser()?.tenantId?.takeIf { it.isNotBlank() }
            ?: throw OnDeviceAiUnsupported("No local tenant session")
        // In-memory state is preferred. Without it, state is rebuilt by reparsing the latest user
        // message in the history.
        val rememberedState = conversationMemory.get(request.conversationId)
            ?: previousStateFromHistory(request.history)
        val parsed = businessNlu.parse(request.message, rememberedState)
        val prediction = nativeIntentModel.predict(prompt)
        val explicitBusinessSignal = parsed.intent != null || hasAny(
            prompt,
            "مبيع", "ايراد", "إيراد", "شراء", "مشتريات", "مورد", "مخزون", "صنف", "منتج", "سعر",
            "اغلى", "أغلى", "نفاد", "ينفد", "تنفد", "يخلص", "تخلص", "محاسب", "قيد", "ذمم",
            "تحصيل", "سيولة", "عميل", "راتب", "حضور", "موظف",
            "sales", "revenue", "purchase", "supplier", "inventory", "stock", "price", "stockout", "accounting",
            "journal", "receivable", "payable", "cash", "payroll", "attendance", "employee"
        )
        // The classifier is consulted only when the prompt carries a business keyword, or when it
        // is a follow-up and earlier state exists. Without that gate, an unrelated prompt could be
        // mapped to a business intent.
        val classifierEligible = explicitBusinessSignal || (parsed.followUp && rememberedState != null)
        val semanticIntent = parsed.intent
            ?: if (classifierEligible && prediction.intent != "out_of_domain" && prediction.confidence >= 0.43) {
                prediction.intent
            } else {
                null
            }
        val period = parsed.period

        // A failing cache read counts as a missing projection, but cancellation still propagates.
        val data = syncRepository.peekSnapshot(tenantId)
            ?: runCatching { syncRepository.cachedSnapshot(tenantId) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            ?: throw OnDeviceAiUnsupported("No local ERP projection")

        val response = answerFromSnapshot(request, prompt, semanticIntent, period, parsed, data, rememberedState)
            ?: throw OnDeviceAiUnsupported("No grounded on-device answer for the current question")
        // Memory is written only after a grounded answer exists and an intent was resolved.
        if (semanticIntent != null) {
            val product = resolveProductMention(data, prompt, rememberedState)
            // For the price-ranking intents, the stored entity is the ranked product rather than
            // the one mentioned in the prompt.
            val stableEntity = when (semanticIntent) {
                "highest_product_price" -> highestRetailProduct(data)?.code
                "second_highest_product_price" -> secondHighestRetailProduct(data)?.code
                "product_stockout_forecast" -> product?.code
                else -> product?.code
            }
            conversationMemory.remember(
                request.conversationId,
                semanticIntent,
                period,
                parsed.comparePeriod,
                if (stableEntity != null) "product" else rememberedState?.entityType,
                stableEntity ?: rememberedState?.entityName
            )
        }
        response
    }.onFailure { if (it is CancellationException) throw it }

    private fun previousStateFromHistory(history: List<AiHistoryMessage>): PelbevexConversationMemory.State? {
        // Only the most recent non-blank user message is used, trimmed and capped at 2,000
        // characters.
        val previousUser = history.asReversed()
            .firstOrNull { it.role.equals("user", ignoreCase = true) && !it.content.isNullOrBlank() }
            ?.content
            ?.trim()
            ?.take(2_000)
            ?: return null
        val parsed = businessNlu.parse(previousUser, null)
        // No entity is restored from history, only the intent and the two periods.
        val intent = parsed.intent ?: return null
        return PelbevexConversationMemory.State(intent, parsed.period, parsed.comparePeriod)
    }

}
