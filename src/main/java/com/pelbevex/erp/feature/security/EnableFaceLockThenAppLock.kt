/*
 * Switches on face lock, then app lock; if the first write throws, app lock stays unchanged.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class EnableFaceLockThenAppLock(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.settings.setFaceLockEnabled(true)
        graph.settings.setAppLockEnabled(true)
    }
}
