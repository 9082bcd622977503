/*
 * Immutable entry pairing a route key with a display title and icon.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.ui.graphics.vector.ImageVector

data class HomePlace(
  val routeKey: String,
  val title: String,
  val icon: ImageVector,
)
