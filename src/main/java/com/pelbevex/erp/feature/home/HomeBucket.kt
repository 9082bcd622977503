/*
 * Labelled inclusive span, matched by lexically comparing ten-character date prefixes.
 */
package com.pelbevex.erp.feature.home

data class HomeBucket(
  val from: String,
  val to: String,
  val label: String,
) {
  fun contains(date: String): Boolean {
    val d = date.take(10)
    return d.length == 10 && d in from..to
  }
}
