/*
 * Bundles a State-backed progress value with a fixed layout direction in one holder.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection

internal class StoreShimmerState(
  val progress: State<Float>,
  val direction: LayoutDirection,
)
