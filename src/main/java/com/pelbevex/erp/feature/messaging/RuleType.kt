package com.pelbevex.erp.feature.messaging

/** Describes one kind of messaging rule. */
data class RuleType(
  val key: String,
  val title: String,
  val audience: String,
  val note: String,
  val usesDays: Boolean,
  val daysLabel: String,      // label for the `days` field
  val usesRepeat: Boolean = false,
  val usesDayOfMonth: Boolean = false,
  val defaultText: String,
)
