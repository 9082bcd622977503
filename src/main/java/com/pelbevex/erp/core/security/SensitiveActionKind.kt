/*
 * Selects which face-verification setting gates an action in rememberSensitiveActionGate.
 */
package com.pelbevex.erp.core.security

enum class SensitiveActionKind {
    PASSWORD_CHANGE,
    SENSITIVE_OPERATION,
}
