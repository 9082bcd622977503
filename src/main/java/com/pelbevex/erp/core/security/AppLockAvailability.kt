/*
 * Holds an app-lock availability result as two flags plus a message.
 */
package com.pelbevex.erp.core.security

data class AppLockAvailability(
    val available: Boolean,
    val biometricOrCredentialAvailable: Boolean,
    val message: String,
)
