/*
 * Writes the flag fixed at construction to the password-change face verification setting on each
 * call.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class SetFaceVerifyPasswordChange(
    private val graph: AppGraph,
    private val requested: Boolean
) {
    suspend operator fun invoke() {
        graph.settings.setFaceVerifyPasswordChange(requested)
    }
}
