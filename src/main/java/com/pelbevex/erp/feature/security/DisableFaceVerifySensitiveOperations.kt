/*
 * Switches off face verification for sensitive operations in the settings, nothing else.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class DisableFaceVerifySensitiveOperations(private val graph: AppGraph) {
    suspend operator fun invoke() {
        graph.settings.setFaceVerifySensitiveOperations(false)
    }
}
