/*
 * File-private labelled point carrying two numeric values for one chart position.
 */
package com.pelbevex.erp.feature.home

private data class HomeDualChartPoint(
  val label: String,
  val primary: Double,
  val secondary: Double,
)
