/*
 * Switches on app lock in the settings, leaving face lock untouched.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class EnableAppLockOnly(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.settings.setAppLockEnabled(true)
    }
}
