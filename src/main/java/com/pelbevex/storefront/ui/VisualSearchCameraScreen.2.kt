/*
 * Shows a live back-camera preview in Compose and captures product photos for visual search.
 * CameraPreview hosts a PreviewView and waits for the camera provider. It then binds a preview and
 * the caller's ImageCapture to the lifecycle and passes back the Camera. captureProduct uses that
 * same ImageCapture to save, decode and deliver a bitmap. Errors are reported through a shared
 * MutableState that is only written on the main executor.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

// Saves a photo to a temporary cache file, decodes it, deletes the file and reports the
// bitmap (or an error message) back on the main executor.
private fun captureProduct(
    analyzing: Boolean,
    context: Context,
    imageCapture: ImageCapture,
    cameraExecutor: ExecutorService,
    captureError: MutableState<String?>,
    mainExecutor: Executor,
    onImageCaptured: (Bitmap) -> Unit
) {
    // A capture is ignored while analysis is running. Otherwise the previous error is cleared so
    // no stale message stays on screen.
    if (analyzing) return
    captureError.value = null
    val directory = File(context.cacheDir, "visual-search").apply { mkdirs() }
    // createTempFile picks a unique name, so captures never overwrite each other's file. mkdirs
    // above does nothing if the folder already exists.
    val file = File.createTempFile("pelbevex-product-", ".jpg", directory)
    val options = ImageCapture.OutputFileOptions.Builder(file).build()
    imageCapture.takePicture(options, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            // This runs on cameraExecutor, off the main thread. A file that cannot be decoded
            // gives null, and runCatching also turns exceptions into null.
            val bitmap = runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
            runCatching { file.delete() }
            // The callback runs on cameraExecutor, so the state write and onImageCaptured are
            // moved to the main executor.
            mainExecutor.execute {
                if (bitmap == null) captureError.value = "تعذر قراءة الصورة. أعد التصوير." else onImageCaptured(bitmap)
            }
        }
        override fun onError(exception: ImageCaptureException) {
            // The file is deleted on failure as well, so temporary images do not pile up in the
            // cache.
            runCatching { file.delete() }
            mainExecutor.execute { captureError.value = "تعذر التقاط الصورة. حاول مرة أخرى." }
        }
    })
}

@Composable
private fun CameraPreview(imageCapture: ImageCapture, onCameraReady: (Camera) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The factory stores the view here, and the effect below is keyed on it. The effect therefore
    // reruns once the view exists.
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { viewContext -> PreviewView(viewContext).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            previewView.value = this
        } }
    )

    // The effect reruns when the view first appears or when the lifecycle owner or imageCapture
    // changes. Before the view exists, it only returns an empty dispose.
    DisposableEffect(lifecycleOwner, previewView.value, imageCapture) {
        val view = previewView.value ?: return@DisposableEffect onDispose {}
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // If the provider future fails, binding is skipped without any error being reported.
            val cameraProvider = runCatching { providerFuture.get() }.getOrNull() ?: return@addListener
            provider.value = cameraProvider
            val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
            runCatching {
                // This clears use cases bound by an earlier run of the effect, so each bind starts
                // from none.
                cameraProvider.unbindAll()
                // onCameraReady is called only when the bind succeeds. A failed bind is swallowed.
                cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
            }.onSuccess(onCameraReady)
        }, ContextCompat.getMainExecutor(context))
        // If the listener has not run yet, provider.value is still null and nothing is unbound.
        onDispose { provider.value?.unbindAll() }
    }
}
