/*
 * Switches off face lock; the app lock setting is left alone.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class DisableFaceLock(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.settings.setFaceLockEnabled(false)
    }
}
