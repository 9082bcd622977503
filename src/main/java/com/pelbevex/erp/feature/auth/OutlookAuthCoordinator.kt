/*
 * Signs a user in with an Outlook account in a fixed order: resolve the login endpoint, fetch a
 * challenge, run browser authorization against AUTHORIZE, then exchange the returned code for an
 * AuthUser. Failed repository results are rethrown by getOrThrow, and each timed step throws
 * TimeoutCancellationException when its limit passes.
 */
package com.pelbevex.erp.feature.auth

import android.content.Context
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.withTimeout

object OutlookAuthCoordinator {
    const val AUTHORIZE = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize"

    suspend fun signIn(context: Context, graph: AppGraph): AuthUser {
        // Resolves the login endpoint first; the result itself is not used here.
        withTimeout(20_000L) {
            graph.apiEndpointResolver.resolveForLogin(graph.settings.baseUrl())
        }
        // The challenge's nonce goes to both the browser step and the code exchange, so it must be
        // fetched before either.
        val challenge = withTimeout(20_000L) {
            graph.authRepository.prepareOutlookSignIn().getOrThrow()
        }
        // No timeout applies here, so this step lasts as long as authorize suspends.
        val authorization = GoogleBrowserSignIn.authorize(
            context = context,
            clientId = challenge.webClientId,
            nonce = challenge.nonce,
            scope = "openid email profile User.Read",
            endpoint = AUTHORIZE
        )
        // The code exchange gets a longer 45-second limit than the 20-second setup steps.
        return withTimeout(45_000L) {
            graph.authRepository.signInWithOutlookCode(
                code = authorization.code,
                codeVerifier = authorization.codeVerifier,
                redirectUri = authorization.redirectUri,
                nonce = challenge.nonce
            ).getOrThrow()
        }
    }
}
