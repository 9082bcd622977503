/*
 * A disposable-effect result that tears down a barcode camera screen. When disposed, it detaches
 * the image analyzer, unbinds the controller, clears the preview's controller, closes the ML Kit
 * scanner and shuts down the analysis executor.
 */
package com.pelbevex.erp.feature.supply

import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

/**
 * Performs camera view cleanup for barcode scanner screens.
 *
 * Runs in a disposable effect owner without loading or persisting ERP records.
 */
class BarcodeCameraViewDispose(
    private val scope: DisposableEffectScope,
    private val previewView: PreviewView,
    private val worker: ExecutorService,
    private val controller: LifecycleCameraController,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    /**
     * Each controller and scanner call is wrapped in runCatching, so one failure still lets the
     * later steps run; the preview and worker calls are not wrapped.
     */
    override fun dispose() = with(scope) {
        runCatching { controller.clearImageAnalysisAnalyzer() }
        runCatching { controller.unbind() }
        previewView.controller = null
        runCatching { scanner.close() }
        worker.shutdown()
    }
}
