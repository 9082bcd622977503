/*
 * The three lock states are still checking, unlocked and locked.
 */
package com.pelbevex.erp.core.security

sealed interface AppLockState {
    data object Checking : AppLockState
    data object Unlocked : AppLockState
    data object Locked : AppLockState
}
