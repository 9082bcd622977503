/*
 * Sends each request, re-tagged as provider "pelbevex-private", to the local provider first, and on
 * failure returns whatever the existing private provider gives.
 */
package com.pelbevex.erp.ai

class DevelopmentFirstPrivateAiProvider(
    private val local: AiProvider,
    private val existingPrivate: AiProvider
) : AiProvider {
    override suspend fun chat(request: AiRequest): Result<AiResponse> =
        local.chat(request.copy(provider = "pelbevex-private")).fold(
            onSuccess = { Result.success(it) },
            onFailure = { existingPrivate.chat(request.copy(provider = "pelbevex-private")) }
        )
}
