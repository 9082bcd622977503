/*
 * Shows a full-screen camera view for visual product search, with a store header, a cart badge,
 * capture controls, and at the bottom either a gallery, shutter and torch bar or a results panel.
 * The screen does no search itself: a capture is turned into a Bitmap on one background thread and
 * handed up through onImageCaptured on the main thread. The caller then sends back analyzing,
 * matches and summary. Local state holds the bound Camera, the torch toggle and the last capture
 * error. The torch is applied once the preview has reported its Camera, and the capture thread is
 * shut down when the screen leaves composition.
 */
package com.pelbevex.storefront.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.pelbevex.storefront.model.StoreProduct
import java.util.concurrent.Executors

@Composable
fun VisualSearchCameraScreen(
    storeName: String,
    currency: String,
    analyzing: Boolean,
    matches: List<StoreProduct>,
    summary: String?,
    cartCount: Int,
    onClose: () -> Unit,
    onImageCaptured: (Bitmap) -> Unit,
    onGallery: () -> Unit,
    onAdd: (StoreProduct) -> Unit,
    onOpenProduct: (StoreProduct) -> Unit,
    onCart: () -> Unit,
    onShowAllMatches: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so every recomposition passes the same ImageCapture instance to CameraPreview and
    // to takePicture. A new instance on each recomposition would not be the one the preview
    // received.
    val imageCapture =
        remember {
            ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
        }
    // Remembered so only one thread exists for the screen's lifetime, and captures run one after
    // another off the main thread. It is shut down in the DisposableEffect below.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Keyed on context, so the executor is fetched again only if the composition's context
    // changes. All results from the capture thread are posted through it, because Compose state
    // and the caller's callbacks are touched there.
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // Stays null until CameraPreview calls back with the bound Camera. Until then the torch effect
    // has nothing to act on.
    var camera by remember { mutableStateOf<Camera?>(null) }
    var torchEnabled by remember { mutableStateOf(false) }
    // Holds the message of the last failed capture. Any non-blank value swaps the bottom bar for
    // the results panel, and the panel shows it in place of summary.
    var captureError by remember { mutableStateOf<String?>(null) }

    // Takes a still picture on the camera executor and hands the bitmap back on the main thread.
    fun captureProduct() {
        // A capture is refused while the caller is still analyzing the previous one. This matters
        // for the side buttons and the results panel, which, unlike the shutter, are not disabled
        // while analyzing.
        if (analyzing) return
        // Without the camera permission the call returns quietly, without taking a picture or
        // setting an error.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Clearing the old error first means a retry from the results panel can drop back to the
        // shutter bar. That happens if matches and summary are also empty.
        captureError = null
        imageCapture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // The conversion must run before close(), since the proxy's image data is not
                    // usable afterwards. Any exception from toBitmap becomes null.
                    val bitmap = runCatching { image.toBitmap() }.getOrNull()
                    // Closed on every path, whether or not the conversion worked, so the capture
                    // pipeline gets its buffer back.
                    image.close()
                    // When the conversion fails, nothing is delivered and captureError stays null.
                    // The screen then keeps its current layout.
                    if (bitmap != null) {
                        mainExecutor.execute { onImageCaptured(bitmap) }
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    // Posted to the main thread because this callback runs on cameraExecutor and
                    // captureError is Compose state.
                    mainExecutor.execute { captureError = exception.message }
                }
            },
        )
    }

    // Keyed on Unit, so it runs once per entry into composition and shuts the capture thread down
    // only when the screen leaves.
    DisposableEffect(Unit) {
        onDispose { cameraExecutor.shutdown() }
    }

    // Keeps the torch in sync with the toggle whenever the camera or the toggle changes.
    LaunchedEffect(torchEnabled, camera) {
        // Runs again when the toggle flips and when the camera first arrives, so a torch switched
        // on before binding is applied once binding completes. While camera is null the call does
        // nothing, and any exception it throws is swallowed.
        runCatching { camera?.cameraControl?.enableTorch(torchEnabled) }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The lambda only stores the Camera it is given, and that state change starts the torch
        // effect above.
        CameraPreview(imageCapture, { camera = it })

        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .align(Alignment.TopCenter),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilledIconButton(
                    onClick = onClose,
                    colors =
                        IconButtonDefaults.filledIconButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.34f),
                            contentColor = Color.White,
                        ),
                ) { Icon(Icons.Default.Close, contentDescription = null) }
                Text(
                    text = storeName,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                BadgedBox(
                    badge = {
                        if (cartCount > 0) {
                            // Counts above 99 are capped, so 150 shows as "99". A count of zero or
                            // below shows no badge at all.
                            Badge { Text(cartCount.coerceAtMost(99).toString()) }
                        }
                    },
                ) {
                    FilledIconButton(
                        onClick = onCart,
                        colors =
                            IconButtonDefaults.filledIconButtonColors(
                                containerColor = Color.Black.copy(alpha = 0.34f),
                                contentColor = Color.White,
                            ),
                    ) { Icon(Icons.Default.ShoppingCart, contentDescription = null) }
                }
            }
        }

        // The 62.dp top padding, added under the status bar inset, places this hint below the
        // header row drawn just above.
        Surface(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 62.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.White.copy(alpha = 0.94f),
            shadowElevation = 4.dp,
        ) {
            Text(
                text = "وجّه الكاميرا نحو المنتج",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                fontWeight = FontWeight.Bold,
            )
        }

        // Both side buttons run the same capture path as the shutter.
        ProductFocusFrame(Modifier.fillMaxSize().padding(horizontal = 42.dp, vertical = 155.dp))

        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CameraSideButton(Icons.Default.PhotoCamera, "الكاميرا", { captureProduct() })
            CameraSideButton(Icons.Default.Search, "تحليل", { captureProduct() })
        }

        // Results appear as soon as any one of three things is present: matches, a non-blank
        // summary, or a non-blank error. For example, no matches, a summary of "  " and no error
        // give false, so the shutter bar stays.
        val showResults = matches.isNotEmpty() || !summary.isNullOrBlank() || !captureError.isNullOrBlank()
        if (!showResults) {
            Row(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp, vertical = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilledIconButton(
                    onClick = onGallery,
                    modifier = Modifier.size(50.dp),
                    colors =
                        IconButtonDefaults.filledIconButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.46f),
                            contentColor = Color.White,
                        ),
                ) { Icon(Icons.Default.PhotoLibrary, contentDescription = null) }

                // Shutter button
                Surface(
                    modifier = Modifier.size(78.dp).clickable(enabled = !analyzing) { captureProduct() },
                    shape = CircleShape,
                    color = Color.White,
                    border = BorderStroke(3.dp, Color.White.copy(alpha = 0.68f)),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Surface(
                            modifier = Modifier.size(62.dp),
                            shape = CircleShape,
                            color = Color.White,
                            border = BorderStroke(2.dp, Color(0xFF8E969D)),
                        ) {}
                        // The spinner is drawn over the inner disc for as long as the caller
                        // reports an analysis in progress.
                        if (analyzing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(34.dp),
                                color = Color(0xFF0D0D0D),
                                strokeWidth = 3.dp,
                            )
                        }
                    }
                }

                FilledIconButton(
                    onClick = { torchEnabled = !torchEnabled },
                    modifier = Modifier.size(50.dp),
                    colors =
                        IconButtonDefaults.filledIconButtonColors(
                            containerColor =
                                if (torchEnabled) Color(0xFFE7A928) else Color.Black.copy(alpha = 0.46f),
                            contentColor = Color.White,
                        ),
                ) {
                    Icon(
                        if (torchEnabled) Icons.Default.FlashOn else Icons.Default.FlashOff,
                        contentDescription = "الفلاش",
                    )
                }
            }
        } else {
            // A capture error takes priority over summary as the panel's message. The retry lambda
            // runs the same guarded captureProduct path.
            CameraResultsPanel(
                Modifier.align(Alignment.BottomCenter),
                matches,
                currency,
                captureError ?: summary,
                analyzing,
                onAdd,
                onOpenProduct,
                { captureProduct() },
                onShowAllMatches,
            )
        }
    }
}
