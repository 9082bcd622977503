/*
 * Immutable, file-private entry holding a sort key, texts, an amount, a sign flag, icon and route
 * key.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.ui.graphics.vector.ImageVector

private data class HomeActivity(
  val sortKey: String,
  val title: String,
  val subtitle: String,
  val value: Double,
  val positive: Boolean,
  val icon: ImageVector,
  val routeKey: String,
)
