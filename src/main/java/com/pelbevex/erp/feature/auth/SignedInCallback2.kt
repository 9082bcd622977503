/*
 * Binds graph, haptics and onSignedIn into a one-argument callback. Each reported AuthUser passes
 * through signedIn, just as in the other SignedInCallback classes.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser

private class SignedInCallback2(
    private val graph: AppGraph,
    private val haptics: HapticFeedback,
    private val onSignedIn: (AuthUser) -> Unit,
) : (AuthUser) -> Unit {
    override fun invoke(user: AuthUser) {
        signedIn(graph, haptics, onSignedIn, user)
    }
}
