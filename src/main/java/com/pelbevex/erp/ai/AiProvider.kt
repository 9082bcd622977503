/*
 * Contract for a chat backend: one suspending call that returns the response wrapped in a Result.
 */
package com.pelbevex.erp.ai

interface AiProvider {
    suspend fun chat(request: AiRequest): Result<AiResponse>
}
