package com.pelbevex.erp.feature.profile

/** One connection entry with its readiness and connection state. */
internal data class Conn(
  val id: String,
  val name: String,
  val category: String,
  val kind: String,
  val short: String,
  val about: String,
  val site: String,
  val keyHint: String,
  val scope: String,
  val ready: Boolean,
  val connected: Boolean,
  val account: String,
)
