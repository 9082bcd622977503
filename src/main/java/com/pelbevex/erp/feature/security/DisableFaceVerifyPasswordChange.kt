/*
 * Switches off face verification for password changes in the settings.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class DisableFaceVerifyPasswordChange(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.settings.setFaceVerifyPasswordChange(false)
    }
}
