/*
 * Switches on app lock in the settings and changes nothing else.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class EnableAppLockOnlyAgain(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.settings.setAppLockEnabled(true)
    }
}
