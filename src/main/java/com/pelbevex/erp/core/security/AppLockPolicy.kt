/*
 * Decides whether a backgrounded app must relock by comparing elapsed-clock times against a
 * timeout clamped to 0–3600 seconds.
 */
package com.pelbevex.erp.core.security

object AppLockPolicy {
    private const val MAX_TIMEOUT_SECONDS = 60 * 60

    fun normalizeTimeoutSeconds(seconds: Int): Int =
        seconds.coerceIn(0, MAX_TIMEOUT_SECONDS)

    fun shouldLock(
        backgroundedAtElapsed: Long,
        nowElapsed: Long,
        timeoutSeconds: Int,
    ): Boolean {
        // A now earlier than the background stamp always locks.
        if (nowElapsed < backgroundedAtElapsed) return true
        val timeoutMs = normalizeTimeoutSeconds(timeoutSeconds) * 1_000L
        return (nowElapsed - backgroundedAtElapsed) >= timeoutMs
    }
}
