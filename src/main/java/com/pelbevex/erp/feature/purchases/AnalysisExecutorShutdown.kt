/*
 * Dispose result that shuts down the analysis executor when its Compose effect ends.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class AnalysisExecutorShutdown(
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        analysisExecutor.shutdown()
    }
}
