/*
 * Adds a rubber-band overscroll effect to scrollable content. A nested scroll connection takes the
 * drag distance that the child could not scroll and adds it, with resistance, to a shared stretch
 * value. Before and after a fling, a spring animates that value back to zero. A graphics layer
 * reads the same value to shift and scale the content from the edge being pulled. The
 * scrollableState argument is used only as a remember key, so changing it resets the stretch.
 */
package com.pelbevex.storefront.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.sign

@Composable
fun Modifier.storeElasticOverscroll(
  axis: StoreElasticAxis,
  scrollableState: ScrollableState,
): Modifier = storeElasticOverscrollInternal(axis = axis, scrollableState = scrollableState)

@Composable
fun Modifier.storeElasticOverscroll(axis: StoreElasticAxis): Modifier =
  storeElasticOverscrollInternal(axis = axis, scrollableState = null)

@Composable
private fun Modifier.storeElasticOverscrollInternal(
  axis: StoreElasticAxis,
  scrollableState: ScrollableState?,
): Modifier {
  val density = LocalDensity.current
  // Maximum stretch in pixels: 18 dp horizontally or 46 dp vertically, so at density 2 this is 36
  // px or 92 px.
  val maxStretch = with(density) {
    (if (axis == StoreElasticAxis.Horizontal) 18.dp else 46.dp).toPx()
  }
  // Re-created when the axis or state changes, which drops any stretch still in progress.
  val stretch = remember(axis, scrollableState) { mutableFloatStateOf(0f) }
  val connection = remember(axis, maxStretch, scrollableState) {
    object : NestedScrollConnection {
      private fun deltaOf(offset: Offset): Float =
        if (axis == StoreElasticAxis.Horizontal) offset.x else offset.y

      private fun applyUnconsumed(unconsumedDelta: Float) {
        // Deltas under 0.1 px leave the stretch unchanged.
        if (abs(unconsumedDelta) < 0.1f) return
        val current = stretch.floatValue
        // Reversing means the new delta pushes against the current stretch, and it then uses the
        // higher resistance factor so the content pulls back faster than it stretched. A stretch
        // of zero never counts as reversing.
        val reversing = current != 0f && sign(current) != sign(unconsumedDelta)
        val resistance = if (axis == StoreElasticAxis.Horizontal) {
          if (reversing) 0.30f else 0.16f
        } else {
          if (reversing) 0.58f else 0.34f
        }
        // Vertical example: a stretch of 0 and a delta of 50 give 50 × 0.34 = 17. A following
        // delta of -10 is reversing and gives 17 − 5.8 = 11.2.
        val next = current + unconsumedDelta * resistance
        // Pulling back past the rest position snaps the stretch to zero.
        stretch.floatValue = when {
          reversing && sign(next) != sign(current) -> 0f
          else -> next.coerceIn(-maxStretch, maxStretch)
        }
      }

      /**
       * A stretch under 0.2 px jumps straight to zero. Otherwise a spring runs from the current
       * value to zero with no starting velocity, and the stretch is written on every frame.
       */
      private suspend fun settle() {
        val from = stretch.floatValue
        if (abs(from) < 0.2f) {
          stretch.floatValue = 0f
          return
        }
        val spec = if (axis == StoreElasticAxis.Horizontal) {
          spring<Float>(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 1_500f,
          )
        } else {
          spring<Float>(
            dampingRatio = 0.82f,
            stiffness = Spring.StiffnessMediumLow,
          )
        }
        animate(
          initialValue = from,
          targetValue = 0f,
          initialVelocity = 0f,
          animationSpec = spec,
        ) { value, _ ->
          stretch.floatValue = value
        }
        // Sets an exact zero once the animation has returned.
        stretch.floatValue = 0f
      }

      override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
      ): Offset {
        // Only drag input stretches the content, and fling-driven scrolling is ignored. Returning
        // Zero means this connection reports none of the leftover delta as consumed.
        if (source == NestedScrollSource.UserInput) applyUnconsumed(deltaOf(available))
        return Offset.Zero
      }

      /**
       * Suspends until the stretch has settled and then passes the whole velocity on unchanged.
       */
      override suspend fun onPreFling(available: Velocity): Velocity {
        settle()
        return Velocity.Zero
      }

      override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        settle()
        return Velocity.Zero
      }
    }
  }

  val nestedScrollModifier = nestedScroll(connection)
  // The stretch is read inside the layer block, so a change to it updates only the layer
  // properties and does not recompose. Vertical example: a full 46 dp stretch gives a ratio of 1,
  // a scaleY of 1.042 and a translationY of 0.58 × value.
  val transform = remember<GraphicsLayerScope.() -> Unit>(stretch, maxStretch, axis) {
    {
      val value = stretch.floatValue
      val ratio = (abs(value) / maxStretch).coerceIn(0f, 1f)
      if (axis == StoreElasticAxis.Horizontal) {
        translationX = value * 0.28f
        scaleX = 1f + ratio * 0.012f
        scaleY = 1f - ratio * 0.002f
        // A positive stretch pins the left edge and a negative one pins the right edge, so the
        // content grows away from the side that is anchored.
        transformOrigin = if (value >= 0f) {
          TransformOrigin(0f, 0.5f)
        } else {
          TransformOrigin(1f, 0.5f)
        }
      } else {
        translationY = value * 0.58f
        scaleY = 1f + ratio * 0.042f
        scaleX = 1f - ratio * 0.006f
        transformOrigin = if (value >= 0f) {
          TransformOrigin(0.5f, 0f)
        } else {
          TransformOrigin(0.5f, 1f)
        }
      }
    }
  }

  return nestedScrollModifier.graphicsLayer(transform)
}
