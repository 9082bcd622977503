/*
 * Immutable value type compared by content across all five fields.
 */
package com.pelbevex.erp.feature.profile

internal data class Box(
  val address: String,
  val kind: String,
  val name: String,
  val instructions: String,
  val allowed: List<String>,
)
