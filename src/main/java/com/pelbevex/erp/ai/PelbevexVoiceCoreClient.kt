/*
 * Builds and connects voice sessions, passing each one its settings, token vault, endpoint
 * resolver, API client, device identity and auth repository. openSession creates an
 * PelbevexVoiceCoreSession, calls connect on it, and returns the connected session wrapped in a
 * Result. A construction or connection error comes back as a failure instead of being thrown.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.SettingsRepository
import java.util.concurrent.CancellationException

class PelbevexVoiceCoreClient(
    private val settings: SettingsRepository,
    private val tokens: TokenVault,
    private val endpointResolver: ApiEndpointResolver,
    private val apiClient: ApiClient,
    private val device: DeviceIdentity,
    private val authRepository: AuthRepository
) {
    suspend fun openSession(
        sessionId: String,
        conversationId: String,
        onConnectionState: (String) -> Unit = {}
    ): Result<PelbevexVoiceCoreSession> = try {
        PelbevexVoiceCoreSession(
            settings = settings,
            tokens = tokens,
            endpointResolver = endpointResolver,
            apiClient = apiClient,
            device = device,
            authRepository = authRepository,
            sessionId = sessionId,
            conversationId = conversationId,
            onConnectionState = onConnectionState
        ).also { session -> session.connect() }.let(Result.Companion::success)
    } catch (expected: CancellationException) {
        // Cancellation is rethrown rather than wrapped, so a cancelled coroutine stays cancelled
        // for the caller.
        throw expected
    } catch (expected: Throwable) {
        // Any other throwable from the constructor or connect becomes Result.failure, and no
        // session is returned.
        Result.failure(expected)
    }
}
