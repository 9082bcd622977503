/*
 * Carries an engine's needed sections, tunable parameters and a history count.
 */
package com.pelbevex.erp.feature.engines

data class EngineManifestInfo(
    val needs: List<String>,
    val parameters: List<EngineParam>,
    val history: Int,
)
