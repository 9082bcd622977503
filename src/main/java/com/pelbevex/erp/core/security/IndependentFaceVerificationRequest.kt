/*
 * Describes one face-verification prompt: its id, its texts, and whether it unlocks the app.
 */
package com.pelbevex.erp.core.security

data class IndependentFaceVerificationRequest(
    val id: Long,
    val title: String,
    val subtitle: String,
    val unlockApp: Boolean,
)
