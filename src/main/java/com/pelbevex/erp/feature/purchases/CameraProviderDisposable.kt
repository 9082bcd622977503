/*
 * Dispose result that clears the shared capture and camera state, then unbinds every camera use
 * case from the provider.
 */
package com.pelbevex.erp.feature.purchases

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class CameraProviderDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val imageCapture: MutableState<ImageCapture?>,
    private val camera: MutableState<Camera?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
) : DisposableEffectResult {
    /**
     * The provider is read through a Ref, so a value set after this object was created is seen
     * here. When it is null, unbinding is skipped.
     */
    override fun dispose() {
        imageCapture.value = null
        camera.value = null
        // Failures while unbinding are ignored.
        runCatching { provider.element?.unbindAll() }
    }
}
