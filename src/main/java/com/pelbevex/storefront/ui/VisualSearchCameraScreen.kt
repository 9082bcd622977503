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
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelbevex.storefront.data.StoreImageCache
import com.pelbevex.storefront.model.StoreProduct
import java.io.File
import java.text.DecimalFormat
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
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
                (captureError ?: summary).orEmpty(),
                analyzing,
                onAdd,
                onOpenProduct,
                { captureProduct() },
                onShowAllMatches,
            )
        }
    }
}

/*
 * Shows a live back-camera preview in Compose and captures product photos for visual search.
 * CameraPreview hosts a PreviewView and waits for the camera provider. It then binds a preview and
 * the caller's ImageCapture to the lifecycle and passes back the Camera. captureProduct uses that
 * same ImageCapture to save, decode and deliver a bitmap. Errors are reported through a shared
 * MutableState that is only written on the main executor.
 */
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
        var disposed = false
        providerFuture.addListener({
            if (disposed) return@addListener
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
        onDispose {
            disposed = true
            provider.value?.unbindAll()
        }
    }
}

/*
 * Renders pieces of a visual-search camera screen: a white corner-bracket focus frame, a round
 * side button and a bottom results panel. The frame is drawn from fractions of its canvas size, so
 * it scales to whatever modifier size it is given. The panel creates a list scroll state and
 * passes it, along with the matches, currency, summary, analyzing flag and callbacks, to
 * CameraResultsPanelContent inside a white surface.
 */
@Composable
private fun ProductFocusFrame(modifier: Modifier = Modifier) {
    val frameColor = Color.White
    Canvas(modifier = modifier) {
        // Bracket corners sit at fixed fractions of the canvas: for a 1000×1000 canvas, left=100,
        // right=900, top=180, bottom=700 and each arm is 160 long, so the frame is taller-offset
        // toward the upper part.
        val left = size.width * 0.10f
        val right = size.width * 0.90f
        val top = size.height * 0.18f
        val bottom = size.height * 0.70f
        val arm = size.width * 0.16f
        // Stroke width is in raw pixels, not dp, so lines look thinner on higher-density screens.
        val stroke = 6f

        // Draws one L-shaped corner bracket: a horizontal arm, then a vertical arm.
        fun corner(x: Float, y: Float, xDir: Int, yDir: Int) {
            drawLine(
                color = frameColor,
                start = Offset(x, y),
                end = Offset(x + xDir * arm, y),
                strokeWidth = stroke
            )
            drawLine(
                color = frameColor,
                start = Offset(x, y),
                end = Offset(x, y + yDir * arm),
                strokeWidth = stroke
            )
        }

        // Direction signs point each arm inward: the top-right call at x=900 with xDir -1 draws
        // its horizontal arm back to 740.
        corner(left, top, 1, 1)
        corner(right, top, -1, 1)
        corner(left, bottom, 1, -1)
        corner(right, bottom, -1, -1)
    }
}

@Composable
private fun CameraSideButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit
) {
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(54.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color(0xFFF1EEE7),
            contentColor = Color(0xFF1F1E1D)
        )
    ) {
        Icon(icon, contentDescription = description)
    }
}

@Composable
private fun CameraResultsPanel(
    modifier: Modifier = Modifier,
    matches: List<StoreProduct>,
    currency: String,
    summary: String,
    analyzing: Boolean,
    onAdd: (StoreProduct) -> Unit,
    onOpenProduct: (StoreProduct) -> Unit,
    onRetake: () -> Unit,
    onShowAllMatches: () -> Unit
) {
    // Remembered here so the matches list keeps its scroll position across recompositions of this
    // panel.
    val visualMatchesScrollState = rememberLazyListState()

    // Only the top corners are rounded and navigation-bar padding keeps content above the system
    // bar; zero tonal elevation keeps the white color untinted while the shadow still shows.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 14.dp
    ) {
        CameraResultsPanelContent(
            summary = summary,
            matches = matches,
            visualMatchesScrollState = visualMatchesScrollState,
            currency = currency,
            onAdd = onAdd,
            onOpenProduct = onOpenProduct,
            onShowAllMatches = onShowAllMatches,
            analyzing = analyzing,
            onRetake = onRetake
        )
    }
}

/*
 * Shows the results of a camera visual search as a panel, taking everything it displays and every
 * action it offers from its caller and keeping no state of its own. The caller owns the scroll
 * state, so the position of the match row survives recomposition, and that one state drives both
 * the row and its elastic overscroll modifier. While analysis is running, the panel shows a
 * spinner and turns off retaking. With no matches it shows a message in place of the row and turns
 * off the show-all button.
 */
// Results panel: title row with the retake button, optional summary,
// the row of matched products (at most 8) and the show-all button.
@Composable
private fun CameraResultsPanelContent(
    summary: String?,
    matches: List<StoreProduct>,
    visualMatchesScrollState: LazyListState,
    currency: String,
    onAdd: (StoreProduct) -> Unit,
    onOpenProduct: (StoreProduct) -> Unit,
    onShowAllMatches: () -> Unit,
    analyzing: Boolean,
    onRetake: () -> Unit
) {
    Column(
        modifier = Modifier.padding(top  = 12.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // A 46 by 4 dp bar centered at the top of the column, with its ends rounded by the
        // CircleShape clip.
        Box(
            Modifier
                .width(46.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(Color(0xFFD4D9DD))
                .align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width left over, so the spinner and the retake
            // button stay at the end of the row.
            Text("نتائج مطابقة ✨", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF5A2A18))
            if (analyzing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            // Disabled while analyzing, so onRetake cannot fire in the middle of an analysis.
            TextButton(onClick = onRetake, enabled = !analyzing) { Text("إعادة التصوير") }
        }
        // A null summary and a blank one are both hidden: orEmpty turns null into "", and takeIf
        // turns "" or "   " into null, so let is skipped.
        summary.orEmpty().takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        if (matches.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                Text("لم تظهر نتيجة مطابقة بعد. قرّب المنتج داخل الإطار وأعد التصوير.", Modifier.padding(horizontal = 28.dp), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // The same LazyListState goes to the modifier and to state, so the overscroll effect
            // follows this row's own scrolling.
            LazyRow(
                modifier = Modifier.storeElasticOverscroll(StoreElasticAxis.Horizontal, visualMatchesScrollState),
                state = visualMatchesScrollState,
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Only the first 8 matches become cards, so 20 matches give 8 cards and the rest
                // are left to the show-all action.
                val items = matches.take(8)
                // Keys are product codes, so the codes among the shown items must be distinct
                // because LazyRow needs unique keys.
                items(items.size, key = { items[it].code }) {
                    val p = items[it]
                    // Its lambdas capture p so the callbacks receive the product that was tapped.
                    VisualMatchCard(
                        product = p,
                        currency = currency,
                        onAdd = { onAdd(p) },
                        onOpen = { onOpenProduct(p) }
                    )
                }
            }
        }
        // Enabled based on the full match list, not only on the 8 shown cards.
        OutlinedButton(
            onClick = onShowAllMatches, enabled = matches.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(42.dp),
            shape = RoundedCornerShape(12.dp)
        ) { Text("عرض كل النتائج المطابقة") }
    }
}

// Visual match card that shows a found product with its image, name, unit, price and
// add-to-cart button.
@Composable private fun VisualMatchCard(product: StoreProduct, currency: String, onAdd: () -> Unit, onOpen: () -> Unit) { Surface(shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFD9E1E4)), shadowElevation = 2.dp, modifier = Modifier.width(148.dp).clickable(onClick = onOpen)) { Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { CameraProductImage(product, Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(10.dp))); Spacer(Modifier.height(6.dp)); Text(product.displayName, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontWeight = FontWeight.Bold); Text(product.unit.ifBlank { product.category }, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp); Text("${DecimalFormat("#,##0.00").format(product.price)} $currency", color = Color(0xFF5A2A18), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold); Button(onAdd, enabled = product.available, modifier = Modifier.fillMaxWidth().height(34.dp), shape = RoundedCornerShape(9.dp), contentPadding = PaddingValues(horizontal = 6.dp)) { Icon(Icons.Default.AddShoppingCart, null, Modifier.size(15.dp)); Spacer(Modifier.width(4.dp)); Text(if (product.available) "أضف للسلة" else "غير متوفر", fontSize = 10.sp) } } } }

/*
 * Shows a product picture in the camera search results by loading it once per URL through
 * StoreImageCache in a coroutine and holding the bitmap in Compose state. Until a bitmap arrives,
 * or when loading gives null, a grey box with a dark icon is shown.
 */
// Product image shown in the camera results; loads the image asynchronously
// and falls back to a placeholder icon.
@Composable
private fun CameraProductImage(product: StoreProduct, modifier: Modifier) {
    val context = LocalContext.current
    val imageUrl = product.imageUrl
    // Keyed on imageUrl, so a new URL resets this to null and shows the placeholder rather than
    // the previous product's image.
    var bitmap by remember(imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts when imageUrl changes and cancels the coroutine still loading the old URL.
    LaunchedEffect(imageUrl) {
        bitmap = StoreImageCache.load(context, product.imageUrl)?.asImageBitmap()
    }

    Box(
        modifier = modifier.background(Color(0xFFF1F4F5)),
        contentAlignment = Alignment.Center,
    ) {
        // The elvis branch draws the icon whenever bitmap is null.
        bitmap?.let {
            // Crop fills the box and trims whichever side overflows.
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: Icon(
            imageVector = Icons.Default.Inventory2,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = Color(0xFF0D0D0D),
        )
    }
}
