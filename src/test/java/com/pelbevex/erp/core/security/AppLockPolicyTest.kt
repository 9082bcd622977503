package com.pelbevex.erp.core.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When a backgrounded app asks for the lock again. */
class AppLockPolicyTest {
    @Test
    fun relocksAfterTheClampedTimeoutOrWhenTheClockWentBack() {
        assertFalse(AppLockPolicy.shouldLock(backgroundedAtElapsed = 1_000, nowElapsed = 30_999, timeoutSeconds = 30))
        assertTrue(AppLockPolicy.shouldLock(backgroundedAtElapsed = 1_000, nowElapsed = 31_000, timeoutSeconds = 30))
        // A timeout of 0 (or below) locks at once; one above an hour counts as an hour.
        assertTrue(AppLockPolicy.shouldLock(5_000, 5_000, -10))
        assertFalse(AppLockPolicy.shouldLock(0, 3_599_999, 99_999))
        assertTrue(AppLockPolicy.shouldLock(0, 3_600_000, 99_999))
        // A restart resets the elapsed clock below the stamp: lock.
        assertTrue(AppLockPolicy.shouldLock(backgroundedAtElapsed = 50_000, nowElapsed = 10, timeoutSeconds = 600))
    }
}
