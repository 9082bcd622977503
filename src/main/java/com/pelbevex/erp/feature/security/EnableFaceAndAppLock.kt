/*
 * Switches on face lock, then app lock, in the settings in one call.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class EnableFaceAndAppLock(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.settings.setFaceLockEnabled(true)
        graph.settings.setAppLockEnabled(true)
    }
}
