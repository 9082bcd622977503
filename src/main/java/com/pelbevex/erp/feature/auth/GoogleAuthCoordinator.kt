/*
 * Signs a user in with Google and returns the server's AuthUser. signIn resolves the login
 * endpoint, then tries the native sheet by exchanging its ID token. Otherwise it falls back to a
 * browser challenge, which signInInBrowser completes with an authorization code. The only shared
 * state is a device-wide preference flag that makes later calls skip the sheet.
 */
package com.pelbevex.erp.feature.auth

import android.content.Context
import android.content.SharedPreferences
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.GoogleNotSetUpException
import com.pelbevex.erp.data.GoogleSignInChallenge
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Google sign-in flow.
 *
 * Order of attempts:
 *   1. The native sign-in sheet, unless the browser was requested or the
 *      sheet was remembered as broken on this device.
 *   2. Sign-in in the browser ([GoogleBrowserSignIn]).
 */
object GoogleAuthCoordinator {

    private const val PREFS = "pelbevex_google_signin"
    private const val KEY_SHEET_BROKEN = "sheetBroken"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the native sheet was remembered as broken on this device. */
    private fun sheetBroken(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHEET_BROKEN, false)

    /**
     * Nothing in this object clears the flag, so every later sign-in goes straight to the browser.
     */
    fun rememberSheetBroken(context: Context) {
        prefs(context).edit().putBoolean(KEY_SHEET_BROKEN, true).apply()
    }

    /** Cancellations faster than this fall back to the browser; slower ones end the attempt. */
    private const val QUICK_CANCEL_MS = 2500L

    /**
     * Each server step throws on timeout or on a failed Result through getOrThrow. Only
     * GoogleNotSetUpException is caught, so any other failure ends the whole call.
     */
    suspend fun signIn(context: Context, graph: AppGraph, viaBrowser: Boolean = false): AuthUser {
        // Resolve the login endpoint before anything else.
        withTimeout(20_000L) {
            graph.apiEndpointResolver.resolveForLogin(graph.settings.baseUrl())
        }

        // Native sheet first. A server without it set up leaves its reason in
        // sheetError, which is reported if the browser path is unavailable too.
        var sheetError = ""
        // Stays null when the browser was requested, the sheet is flagged broken, or the server
        // reports the sheet not set up. A null challenge skips straight to the browser path.
        var challenge: GoogleSignInChallenge? = null
        if (!viaBrowser && !sheetBroken(context)) {
            try {
                challenge = withTimeout(20_000L) {
                    graph.authRepository.prepareGoogleSignIn().getOrThrow()
                }
            } catch (e: GoogleNotSetUpException) {
                sheetError = e.message.orEmpty()
            }
        }

        if (challenge != null) {
            val sheetStarted = System.currentTimeMillis()
            val idToken = try {
                GoogleSignInClient.getIdToken(context, challenge.webClientId, challenge.nonce)
            } catch (e: GoogleSignInClientException.Cancelled) {
                // A quick dismissal falls through to the browser; a slow one ends here.
                if (System.currentTimeMillis() - sheetStarted >= QUICK_CANCEL_MS) {
                    throw GoogleSheetUnfinished()
                }
                null
            } catch (e: GoogleSignInClientException.Failed) {
                // A failure or a missing account also yields null, so the browser path runs.
                null
            } catch (e: GoogleSignInClientException.NoAccount) {
                null
            }
            // Exchange the ID token with the server.
            if (idToken != null) {
                return withTimeout(45_000L) {
                    graph.authRepository.signInWithGoogle(idToken, challenge.nonce).getOrThrow()
                }
            }
        }

        // Browser path: ask the server for a browser challenge.
        val browser = try {
            withTimeout(20_000L) {
                graph.authRepository.prepareGoogleBrowserSignIn().getOrThrow()
            }
        } catch (e: GoogleNotSetUpException) {
            // Blank reasons are dropped and identical ones merged, so "X" from both paths reports
            // a single "X". If both are blank, the message is empty.
            throw GoogleSignInNotSetUp(
                listOf(sheetError, e.message.orEmpty())
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString("\n")
            )
        }

        return signInInBrowser(context, graph, browser)
    }

    private suspend fun signInInBrowser(
        context: Context,
        graph: AppGraph,
        challenge: GoogleSignInChallenge,
    ): AuthUser {
        val authorization = try {
            GoogleBrowserSignIn.authorize(context, challenge.webClientId, challenge.nonce)
        } catch (e: TimeoutCancellationException) {
            throw IllegalStateException(
                "انتهت مهلة تسجيل الدخول بواسطة Google دون إكماله في المتصفح."
            )
        }

        // The code, PKCE verifier and redirect URI go to the server with the nonce from the
        // browser challenge.
        return withTimeout(45_000L) {
            graph.authRepository.signInWithGoogleCode(
                authorization.code,
                authorization.codeVerifier,
                authorization.redirectUri,
                challenge.nonce,
            ).getOrThrow()
        }
    }
}
