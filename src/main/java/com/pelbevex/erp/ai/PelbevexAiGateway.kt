/*
 * Forwards chats to a local AiProvider after rewriting them, then checks the result.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.Skills

/**
 * Sends every chat through the local AI provider, with skills applied to the message,
 * and treats a blank answer as a failure.
 */
class PelbevexAiGateway(
    private val localAi: AiProvider
) {
    /**
     * The caller's route is always overwritten, and the provider receives the Skills-transformed
     * message.
     */
    suspend fun chat(request: AiRequest): Result<AiResponse> {
        val scopedRequest = request.copy(
            message = Skills.apply(request.message),
            provider = "pelbevex-native-only"
        )
        return localAi.chat(scopedRequest).normalize()
    }

    /**
     * A provider failure passes through unchanged, while a success whose message is blank becomes
     * a failure.
     */
    private fun Result<AiResponse>.normalize(): Result<AiResponse> =
        exceptionOrNull()?.let { Result.failure(it) } ?: getOrThrow().let { response ->
            if (response.message.isBlank()) Result.failure(IllegalStateException("PELBEVEX AI returned an empty response")) else Result.success(response)
        }
}
