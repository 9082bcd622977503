/*
 * Binds the graph, haptics and outer onSignedIn callback so a flow can report an AuthUser through
 * one argument. Each call goes through signedIn.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser

internal class SignedInCallback(
    private val graph: AppGraph,
    private val haptics: HapticFeedback,
    private val onSignedIn: (AuthUser) -> Unit,
) : (AuthUser) -> Unit {
    override fun invoke(user: AuthUser) {
        signedIn(graph, haptics, onSignedIn, user)
    }
}
