/*
 * Writes the flag fixed at construction to the sensitive-operations face verification setting on
 * every call.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

class SetFaceVerifySensitiveOperations(
    private val graph: AppGraph,
    private val requested: Boolean
) {
    suspend operator fun invoke() {
        graph.settings.setFaceVerifySensitiveOperations(requested)
    }
}
