/*
 * Runs one sign-in through OutlookAuthCoordinator while driving the loading flag and error text
 * that the screen observes. run sets loading and clears any earlier error. It then passes the
 * returned user to signedIn. Cancellations end silently, and any other failure becomes the error
 * text.
 */
package com.pelbevex.erp.feature.auth

import android.content.Context

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser

import java.util.concurrent.CancellationException

internal class GoogleSignInTask(
    private val context: Context,
    private val graph: AppGraph,
    private val vm: AuthViewModel,
    private val googleLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val googleError: androidx.compose.runtime.MutableState<String?>,
    private val haptics: HapticFeedback,
    private val onSignedIn: (AuthUser) -> Unit,
) {
    suspend fun run() {
        googleLoading.value = true
        // Clearing first means a stale message from an earlier attempt never shows during this
        // one.
        googleError.value = null
        try {
            val user = OutlookAuthCoordinator.signIn(context, graph)
            signedIn(graph, haptics, onSignedIn, user)
        } catch (_: CancellationException) {
            // User cancelled — don't show error
        } catch (_: GoogleSignInClientException.Cancelled) {
            // Cancelled sign-in — don't show error
        } catch (t: Throwable) {
            // vm.describeFailure is used only when the throwable carries no message.
            googleError.value = t.message ?: vm.describeFailure(t)
        } finally {
            // Runs on every path, including success, cancellation and failure, so the loading flag
            // is always reset.
            googleLoading.value = false
        }
    }
}
