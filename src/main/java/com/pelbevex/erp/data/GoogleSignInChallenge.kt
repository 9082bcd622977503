/*
 * Pairs a web client ID with a nonce for a Google sign-in challenge.
 */
package com.pelbevex.erp.data

data class GoogleSignInChallenge(
    val webClientId: String,
    val nonce: String
)
