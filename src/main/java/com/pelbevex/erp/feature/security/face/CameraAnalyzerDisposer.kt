/*
 * Releases camera and face-detection resources when a Compose disposable effect leaves the
 * composition. It sets the shared closed flag, clears the analyzer, unbinds the camera provider,
 * closes the detector and stops the analysis executor.
 */
package com.pelbevex.erp.feature.security.face

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class CameraAnalyzerDisposer(
    private val closed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val analyzer: ImageAnalysis,
    private val cameraProvider: Ref.ObjectRef<*>,
    private val detector: FaceDetector,
) : DisposableEffectResult {

    override fun dispose() {
        // The flag is set before any release, so code sharing it sees the session as closed first.
        closed.set(true)
        // Each release step is attempted independently; failures are ignored.
        runCatching {
            analyzer.clearAnalyzer()
        }
        // If the reference holds no ProcessCameraProvider yet, the safe cast yields null and
        // nothing is unbound.
        runCatching {
            (cameraProvider.element as? ProcessCameraProvider)?.unbindAll()
        }
        runCatching {
            detector.close()
        }
        // This step is outside runCatching, so its failure would propagate. shutdownNow also tries
        // to interrupt running analysis tasks.
        analysisExecutor.shutdownNow()
    }
}
