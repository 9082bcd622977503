/*
 * Draws shimmering skeleton placeholders while data loads, and switches a screen between its
 * loading, content, empty and error states. rememberPelbevexShimmerBrush produces one animated
 * gradient. That brush is passed down through SkeletonBox-based shapes into the preset page
 * layouts that PelbevexPageSkeleton picks. Every default brush parameter calls
 * rememberPelbevexShimmerBrush again, so shapes given no explicit brush each run their own
 * transition. Passing one brush down keeps a whole tree sweeping in step. PelbevexNavigationSkeleton
 * adds a top bar above a page preset, PelbevexAsyncContent cross-fades between caller-supplied
 * slots, and PelbevexLoadingError shows a centered retry screen.
 */
package com.pelbevex.erp.feature.common

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.ui.theme.PelbevexDimensions

/**
 * Builds a diagonal gradient whose light band slides across placeholders. An infinite transition
 * moves a pixel offset from -720 to 1720 every 1320 ms, then jumps back to the start. The gradient
 * axis runs from (shift - 460, -80) to (shift, 520), so the band rides along with shift. Colors
 * are read from the current MaterialTheme on each call, so a theme change alters the shimmer on
 * the next recomposition.
 */
@Composable
fun rememberPelbevexShimmerBrush(palette: PelbevexShimmerPalette = PelbevexShimmerPalette()): Brush {
    // Only the alpha comes from the palette; the hue always follows surfaceVariant for the base
    // and surface for the highlight.
    val baseColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = palette.baseAlpha)
    val highlightColor = MaterialTheme.colorScheme.surface.copy(alpha = palette.highlightAlpha)
    val layoutDirection = LocalLayoutDirection.current
    val transition = rememberInfiniteTransition(label = "pelbevex-erp-shimmer")
    // Reading the animated value through a delegate makes this composable recompose on every
    // animation frame. That per-frame recomposition is what drives the moving gradient.
    val shimmerProgress by transition.animateFloat(
        initialValue = -720f,
        targetValue = 1_720f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_320, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "pelbevex-erp-shimmer-shift",
    )
    // Negating the offset in right-to-left layouts reverses the sweep direction. The shift then
    // runs from -720 down to -1720 instead of -720 up to 1720.
    val shift = if (layoutDirection == LayoutDirection.Rtl) -shimmerProgress else shimmerProgress
    // Because shift changes every frame, a new Brush is still built per frame. The keys only avoid
    // rebuilding when recomposition happens without any change in shift, colors or direction.
    return remember(baseColor, highlightColor, shift, layoutDirection) {
        // The stops hold the base color up to 0.33, peak at 0.50 and return to base at 0.67, so
        // the bright band covers one third of the axis. The axis is about 756 px long (sqrt(460² +
        // 600²)), giving a band of roughly 252 px. For example, at shift 0 the peak sits at the
        // axis midpoint (-230, 220). Past either end the default clamp tiling extends the base
        // color.
        Brush.linearGradient(
            colorStops = arrayOf(
                0.00f to baseColor,
                0.33f to baseColor,
                0.50f to highlightColor,
                0.67f to baseColor,
                1.00f to baseColor,
            ),
            start = Offset(shift - 460f, -80f),
            end = Offset(shift, 520f),
        )
    }
}

/**
 * Paints only a background in the given shape. Its size comes entirely from the modifier and the
 * incoming constraints, so callers must supply width and height.
 */
@Composable
fun SkeletonBox(
    modifier: Modifier = Modifier,
    shape: androidx.compose.ui.graphics.Shape = MaterialTheme.shapes.small,
    brush: Brush = rememberPelbevexShimmerBrush(),
) {
    Box(modifier.background(brush, shape))
}

/**
 * RoundedCornerShape(50) is a 50 percent corner radius, which rounds both ends into a pill shape
 * at any width and height.
 */
@Composable
fun SkeletonText(
    modifier: Modifier = Modifier,
    width: Dp = 160.dp,
    height: Dp = 14.dp,
    brush: Brush = rememberPelbevexShimmerBrush(),
) {
    SkeletonBox(
        modifier = modifier.width(width).height(height),
        shape = RoundedCornerShape(50),
        brush = brush,
    )
}

/**
 * With no content, it draws one full-width block in the medium shape. With content, it draws
 * nothing itself: it only sizes a box and passes the brush to the content lambda, which must paint
 * its own placeholders.
 */
@Composable
fun SkeletonCard(
    modifier: Modifier = Modifier,
    height: Dp = 116.dp,
    brush: Brush = rememberPelbevexShimmerBrush(),
    content: (@Composable (Brush) -> Unit)? = null,
) {
    if (content == null) {
        SkeletonBox(
            modifier = modifier.fillMaxWidth().height(height),
            shape = MaterialTheme.shapes.medium,
            brush = brush,
        )
    } else {
        Box(
            modifier = modifier.fillMaxWidth().height(height),
            contentAlignment = Alignment.TopStart,
        ) {
            content(brush)
        }
    }
}

/**
 * Lays out a fixed 78 dp row: an optional 48 dp circle, two text lines, then a 54 x 28 dp trailing
 * pill. The weighted column takes whatever width the circle and pill leave. The 0.72 and 0.46
 * width fractions are therefore measured against that remainder, not the full row.
 */
@Composable
fun SkeletonListItem(
    modifier: Modifier = Modifier,
    brush: Brush = rememberPelbevexShimmerBrush(),
    showLeadingCircle: Boolean = false,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(78.dp)
            .padding(horizontal = PelbevexDimensions.space12, vertical = PelbevexDimensions.space10),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PelbevexDimensions.space12),
    ) {
        if (showLeadingCircle) {
            SkeletonBox(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                brush = brush,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            SkeletonBox(
                modifier = Modifier.fillMaxWidth(0.72f).height(14.dp),
                shape = RoundedCornerShape(7.dp),
                brush = brush,
            )
            SkeletonBox(
                modifier = Modifier.fillMaxWidth(0.46f).height(12.dp),
                shape = RoundedCornerShape(6.dp),
                brush = brush,
            )
        }
        SkeletonBox(
            modifier = Modifier.width(54.dp).height(28.dp),
            shape = RoundedCornerShape(14.dp),
            brush = brush,
        )
    }
}

/**
 * Picks a layout by preset and clamps rows to that preset's range, then emits it straight into
 * this Column. As a result, every top-level element of a preset is separated by space12. For
 * example, LIST with rows = 10 draws 8 items, and GRID with rows = 0 still draws 2 rows.
 */
@Composable
fun PelbevexPageSkeleton(
    modifier: Modifier = Modifier,
    preset: PelbevexSkeletonPreset = PelbevexSkeletonPreset.LIST,
    rows: Int = 5,
    brush: Brush = rememberPelbevexShimmerBrush(),
) {
    Column(
        modifier = modifier.padding(horizontal = PelbevexDimensions.space12, vertical = PelbevexDimensions.space10),
        verticalArrangement = Arrangement.spacedBy(PelbevexDimensions.space12),
    ) {
        when (preset) {
            PelbevexSkeletonPreset.DASHBOARD -> DashboardSkeleton(brush)
            // DASHBOARD never receives rows, so its layout is the same whatever row count the
            // caller passes.
            PelbevexSkeletonPreset.LIST -> ListSkeleton(rows.coerceIn(3, 8), brush)
            PelbevexSkeletonPreset.GRID -> GridSkeleton(rows.coerceIn(2, 6), brush)
            PelbevexSkeletonPreset.TABLE -> TableSkeleton(rows.coerceIn(3, 9), brush)
            PelbevexSkeletonPreset.FORM -> FormSkeleton(rows.coerceIn(3, 7), brush)
        }
    }
}

/**
 * Draws a fixed arrangement: four 38 dp chips, two 92 dp tiles, one 184 dp panel and two 108 dp
 * tiles. Each group is emitted into the caller's Column rather than wrapped in its own container,
 * so the caller controls the spacing between groups.
 */
@Composable
private fun DashboardSkeleton(brush: Brush) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(4) {
            SkeletonBox(modifier = Modifier.weight(1f).height(38.dp), shape = RoundedCornerShape(14.dp), brush = brush)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(2) {
            SkeletonBox(modifier = Modifier.weight(1f).height(92.dp), shape = MaterialTheme.shapes.medium, brush = brush)
        }
    }
    SkeletonBox(
        modifier = Modifier.fillMaxWidth().height(184.dp),
        shape = MaterialTheme.shapes.medium,
        brush = brush,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(2) {
            SkeletonBox(modifier = Modifier.weight(1f).height(108.dp), shape = MaterialTheme.shapes.medium, brush = brush)
        }
    }
}

/**
 * Draws three filter-style chips followed by rows list items, all sharing the caller's brush.
 */
@Composable
private fun ListSkeleton(rows: Int, brush: Brush) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(3) {
            SkeletonBox(modifier = Modifier.weight(1f).height(36.dp), shape = RoundedCornerShape(14.dp), brush = brush)
        }
    }
    // With the default 5 rows, indices 0 and 3 get the leading circle.
    repeat(rows) { index ->
        // Every third item shows an avatar placeholder
        SkeletonListItem(brush = brush, showLeadingCircle = index % 3 == 0)
    }
}

/**
 * Here rows counts grid rows, not cards. Each row holds two equal columns, each with a 118 dp card
 * and two text lines, so rows = 3 draws six cards.
 */
@Composable
private fun GridSkeleton(rows: Int, brush: Brush) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(3) {
            SkeletonBox(modifier = Modifier.weight(1f).height(36.dp), shape = RoundedCornerShape(14.dp), brush = brush)
        }
    }
    repeat(rows) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(2) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SkeletonBox(
                        modifier = Modifier.fillMaxWidth().height(118.dp),
                        shape = RoundedCornerShape(16.dp),
                        brush = brush,
                    )
                    SkeletonBox(
                        modifier = Modifier.fillMaxWidth(0.82f).height(13.dp),
                        shape = RoundedCornerShape(7.dp),
                        brush = brush,
                    )
                    SkeletonBox(
                        modifier = Modifier.fillMaxWidth(0.48f).height(12.dp),
                        shape = RoundedCornerShape(6.dp),
                        brush = brush,
                    )
                }
            }
        }
    }
}

/**
 * Draws four header cells, a 42 dp full-width bar, then rows rows of four equal 44 dp cells.
 * Weights keep every column the same width as its header cell.
 */
@Composable
private fun TableSkeleton(rows: Int, brush: Brush) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(4) {
            SkeletonBox(modifier = Modifier.weight(1f).height(34.dp), shape = RoundedCornerShape(12.dp), brush = brush)
        }
    }
    SkeletonBox(
        modifier = Modifier.fillMaxWidth().height(42.dp),
        shape = RoundedCornerShape(12.dp),
        brush = brush,
    )
    repeat(rows) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(4) {
                SkeletonBox(modifier = Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(10.dp), brush = brush)
            }
        }
    }
}

/**
 * Here rows counts form fields. Each field is a fixed 92 dp label line above a full-width 52 dp
 * input, with 7 dp between label and input.
 */
@Composable
private fun FormSkeleton(rows: Int, brush: Brush) {
    repeat(rows) {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            SkeletonBox(
                modifier = Modifier.width(92.dp).height(12.dp),
                shape = RoundedCornerShape(6.dp),
                brush = brush,
            )
            SkeletonBox(
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                brush = brush,
            )
        }
    }
}

/**
 * Fills the whole screen with a surface background, a top-bar placeholder and a page preset. The
 * higher alphas make the shimmer stronger than the default palette. A single brush is shared by
 * the bar and the page, so every shape sweeps in step.
 */
@Composable
fun PelbevexNavigationSkeleton(preset: PelbevexSkeletonPreset = PelbevexSkeletonPreset.LIST) {
    val brush = rememberPelbevexShimmerBrush(
        PelbevexShimmerPalette(baseAlpha = 0.66f, highlightAlpha = 1f),
    )
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
    ) {
        // Top bar skeleton
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(58.dp)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PelbevexDimensions.space12),
        ) {
            // The bar's Row applies statusBarsPadding before height(58.dp), so its total height is
            // the status bar inset plus 58 dp. The inner padding then leaves 40 dp for these
            // shapes.
            SkeletonBox(modifier = Modifier.size(34.dp), shape = CircleShape, brush = brush)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                SkeletonBox(
                    modifier = Modifier.fillMaxWidth(0.42f).height(13.dp),
                    shape = RoundedCornerShape(7.dp),
                    brush = brush,
                )
                SkeletonBox(
                    modifier = Modifier.fillMaxWidth(0.24f).height(9.dp),
                    shape = RoundedCornerShape(6.dp),
                    brush = brush,
                )
            }
            SkeletonBox(
                modifier = Modifier.size(32.dp),
                shape = RoundedCornerShape(11.dp),
                brush = brush,
            )
        }
        // Screen skeleton using requested preset
        PelbevexPageSkeleton(
            modifier = Modifier.weight(1f),
            preset = preset,
            rows = if (preset == PelbevexSkeletonPreset.TABLE) 6 else 5,
            brush = brush,
        )
    }
}

/**
 * Maps a block count to a preset. For example, blocks of 1, 0 or any negative value gives LIST
 * with 4 items, while 2 or more gives DASHBOARD. The rows value of 5 is ignored in the DASHBOARD
 * case.
 */
@Composable
fun PelbevexModuleSkeleton(modifier: Modifier = Modifier, blocks: Int = 2) {
    PelbevexPageSkeleton(
        modifier = modifier,
        preset = if (blocks <= 1) {
            PelbevexSkeletonPreset.LIST
        } else {
            PelbevexSkeletonPreset.DASHBOARD
        },
        rows = if (blocks > 1) 5 else 4,
    )
}

/**
 * Animates on the enum value: a change fades the new slot in over 220 ms while the old one fades
 * out over 140 ms. Setting the same state again starts no transition. A slot stays composed only
 * while its state is shown or still fading out.
 */
@Composable
fun PelbevexAsyncContent(
    state: PelbevexAsyncVisualState,
    modifier: Modifier = Modifier,
    loading: @Composable () -> Unit,
    content: @Composable () -> Unit,
    empty: @Composable () -> Unit,
    error: @Composable () -> Unit,
) {
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        transitionSpec = {
            fadeIn(animationSpec = tween(220, easing = FastOutSlowInEasing)) togetherWith
                fadeOut(animationSpec = tween(140, easing = FastOutSlowInEasing))
        },
        label = "PELBEVEX async content",
    ) { visual ->
        when (visual) {
            PelbevexAsyncVisualState.LOADING -> loading()
            PelbevexAsyncVisualState.CONTENT -> content()
            PelbevexAsyncVisualState.EMPTY -> empty()
            PelbevexAsyncVisualState.ERROR -> error()
        }
    }
}

/**
 * Fills the available space and centers a fixed headline, the message and a retry button. Pressing
 * the button only invokes onRetry; any state change is left to the caller.
 */
@Composable
fun PelbevexLoadingError(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "تعذر تحميل البيانات",
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        // ifBlank swaps in the default hint for an empty or whitespace-only message, so a blank
        // string never renders as an empty line.
        Text(
            text = message.ifBlank { "تحقق من الاتصال ثم أعد المحاولة." },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) {
            Text("إعادة المحاولة")
        }
    }
}
