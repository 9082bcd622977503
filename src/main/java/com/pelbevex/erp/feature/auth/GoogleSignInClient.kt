/*
 * Obtains a Google ID token for a web client ID and nonce by asking the Credential Manager up to
 * three times. Each later attempt runs only when the one before reports no credential. The first
 * two requests differ only in the authorized-account filter, which also sets auto-select, and the
 * last uses the Sign in with Google option. The response must be a Google ID token credential with
 * a non-blank token, and failures reach callers as GoogleSignInClientException subtypes.
 */
package com.pelbevex.erp.feature.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.text.isBlank

/**
 * Requests a Google ID token through the Android Credential Manager.
 */
object GoogleSignInClient {
    /**
     * Throws IllegalArgumentException for a blank webClientId or nonce before any UI is shown, and
     * otherwise suspends until the credential flow ends.
     */
    suspend fun getIdToken(context: Context, webClientId: String, nonce: String): String {
        require(webClientId.isNotBlank()) { "Google Web Client ID is required." }
        require(nonce.isNotBlank()) { "Google nonce is required." }

        // The manager is created from, and shows its UI on, an Activity, so a context that wraps
        // none fails at once with Failed and no cause.
        val activity = context.findActivity() ?: throw GoogleSignInClientException.Failed()
        val credentialManager = CredentialManager.create(activity)
        try {
            // Authorized accounts first, then any account, then the Sign in with Google sheet.
            val response = try {
                requestGoogleIdCredential(credentialManager, activity, webClientId, nonce, filterAuthorized = true)
            } catch (_: NoCredentialException) {
                try {
                    // Second attempt lists every Google account on the device, and auto-select is
                    // off because it follows filterAuthorized.
                    requestGoogleIdCredential(credentialManager, activity, webClientId, nonce, filterAuthorized = false)
                } catch (_: NoCredentialException) {
                    try {
                        requestSignInWithGoogleCredential(credentialManager, activity, webClientId, nonce)
                    } catch (_: NoCredentialException) {
                        // NoAccount results only when all three attempts report
                        // NoCredentialException; other credential errors from any attempt reach
                        // the outer catches.
                        throw GoogleSignInClientException.NoAccount()
                    }
                }
            }

            val credential = response.credential
            // Only a CustomCredential of the Google ID token type can be parsed below; anything
            // else is rejected.
            if (
                credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                throw GoogleSignInClientException.InvalidCredential()
            }
            val idToken = try {
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            } catch (_: Throwable) {
                throw GoogleSignInClientException.InvalidCredential()
            }
            if (idToken.isBlank()) throw GoogleSignInClientException.InvalidCredential()
            return idToken
        } catch (cancel: GetCredentialCancellationException) {
            throw GoogleSignInClientException.Cancelled()
        } catch (error: GetCredentialException) {
            // Failures thrown inside the try pass through unchanged, since they are not
            // GetCredentialException.
            throw GoogleSignInClientException.Failed(error)
        }
    }

    private suspend fun requestGoogleIdCredential(
        credentialManager: CredentialManager,
        activity: Activity,
        webClientId: String,
        nonce: String,
        filterAuthorized: Boolean,
    ): GetCredentialResponse {
        // With filterAuthorized true the request is limited to accounts already authorized for
        // this client; with false any account may be chosen.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(filterAuthorized)
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(filterAuthorized)
            .setNonce(nonce)
            .build()
        return credentialManager.getCredential(
            context = activity,
            request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build(),
        )
    }

    private suspend fun requestSignInWithGoogleCredential(
        credentialManager: CredentialManager,
        activity: Activity,
        webClientId: String,
        nonce: String,
    ): GetCredentialResponse {
        // Third attempt builds the Sign in with Google option from the same client ID and nonce.
        val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(nonce)
            .build()
        return credentialManager.getCredential(
            context = activity,
            request = GetCredentialRequest.Builder().addCredentialOption(signInWithGoogleOption).build(),
        )
    }
}
