/*
 * Draws loading placeholders for storefront screens. StoreShimmerHost runs one repeating 0-to-1
 * animation and publishes it, along with the layout direction, through a composition local.
 * shimmerModifier reads that local at each call site. It paints a flat base color when no host is
 * above it, and otherwise a moving diagonal highlight band driven by the shared progress. The
 * Skeleton composables are shaped presets over shimmerModifier, so all placeholders under one host
 * sweep in phase.
 */
package com.pelbevex.storefront.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Null by default, which tells shimmerModifier there is no host and selects the static fill.
 */
private val LocalStoreShimmerState = staticCompositionLocalOf<StoreShimmerState?> { null }

@Composable
internal fun StoreShimmerHost(content: @Composable () -> Unit) {
    val direction = LocalLayoutDirection.current
    // One 1450 ms linear loop, restarting from 0 each cycle, drives every placeholder beneath this
    // host.
    val transition = rememberInfiniteTransition(label = "Sample Shop shimmer")
    val progress = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_450, easing = LinearEasing),
        ),
        label = "Sample Shop shimmer progress",
    )
    // Keyed on direction too, so switching to RTL builds a new state and the band reverses.
    val state = remember(progress, direction) {
        StoreShimmerState(progress = progress, direction = direction)
    }
    CompositionLocalProvider(LocalStoreShimmerState provides state, content = content)
}

internal fun Modifier.shimmerModifier(
    active: Boolean = true,
    shape: Shape = RoundedCornerShape(10.dp),
    baseColor: Color = Color(0xFFE5E7E9),
    highlightColor: Color = Color(0xFFF4F5F6),
): Modifier {
    // composed gives each use site its own composition so the local can be read there; when
    // inactive the empty receiver comes back, so nothing is clipped or drawn.
    return composed {
        if (!active) return@composed this
        val shared = LocalStoreShimmerState.current
        if (shared == null) {
            clip(shape).drawSkeleton(baseColor)
        } else {
            clip(shape).drawSharedShimmer(shared, baseColor, highlightColor)
        }
    }
}

private fun Modifier.drawSkeleton(color: Color): Modifier = drawBehind { drawRect(color) }

private fun Modifier.drawSharedShimmer(
    state: StoreShimmerState,
    baseColor: Color,
    highlightColor: Color,
): Modifier = drawBehind {
    // Clamped to at least 1 so a zero-size node still gets nonzero band offsets.
    val width = size.width.coerceAtLeast(1f)
    val height = size.height.coerceAtLeast(1f)
    // The animated value is read inside drawBehind, so each frame only redraws rather than
    // recomposing.
    val rawProgress = state.progress.value.coerceIn(0f, 1f)
    // The highlight band sweeps in the reading direction, so it runs backwards in RTL.
    val progress = if (state.direction == LayoutDirection.Rtl) 1f - rawProgress else rawProgress
    // Example for width 100: travel is 225 and center runs from -65 at progress 0 to 160 at 1.
    // With halfBand 58, the band spans -123..-7 and then 102..218, so it starts and ends fully
    // outside the node.
    val travel = width * 2.25f
    val center = -width * 0.65f + travel * progress
    val halfBand = width * 0.58f
    // The highlight stop sits at the gradient midpoint, which is center; start and end also differ
    // in y, so the band slants across the full height.
    val brush = Brush.linearGradient(
        0f to baseColor,
        0.28f to baseColor,
        0.50f to highlightColor,
        0.72f to baseColor,
        1f to baseColor,
        start = Offset(center - halfBand, 0f),
        end = Offset(center + halfBand, height),
    )
    drawRect(brush)
}

@Composable
internal fun SkeletonBox(
    modifier: Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
) {
    Box(modifier.shimmerModifier(shape = shape))
}

@Composable
internal fun SkeletonText(
    modifier: Modifier,
    height: Dp = 13.dp,
    shape: Shape = RoundedCornerShape(50),
) {
    // RoundedCornerShape(50) is in percent, giving pill-shaped ends.
    SkeletonBox(modifier.height(height), shape)
}

@Composable
internal fun SkeletonCard(
    modifier: Modifier,
    shape: Shape = RoundedCornerShape(18.dp),
) {
    SkeletonBox(modifier, shape)
}

@Composable
internal fun SkeletonListItem(
    modifier: Modifier = Modifier,
    imageSize: Dp = 72.dp,
    showImage: Boolean = true,
) {
    // A fixed-size image square on the start side, with the text bars taking the remaining width
    // through weight.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 104.dp)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (showImage) {
            SkeletonBox(Modifier.size(imageSize), RoundedCornerShape(14.dp))
        }
        Column(
            modifier = Modifier.weight(1f).padding(top = 3.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            SkeletonText(Modifier.fillMaxWidth(0.78f), height = 15.dp)
            SkeletonText(Modifier.fillMaxWidth(), height = 12.dp)
            SkeletonText(Modifier.fillMaxWidth(0.62f), height = 12.dp)
            // With 9 dp spacing on each side, this leaves a 19 dp gap before the taller last bar.
            Spacer(Modifier.height(1.dp))
            SkeletonText(Modifier.fillMaxWidth(0.36f), height = 18.dp)
        }
    }
}

@Composable
internal fun SkeletonCircle(modifier: Modifier) {
    // CircleShape only rounds fully when the modifier gives equal width and height.
    SkeletonBox(modifier, CircleShape)
}
