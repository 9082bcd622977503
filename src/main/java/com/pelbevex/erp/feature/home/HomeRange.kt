/*
 * Keyed, titled date range where an empty from or to leaves that side open.
 */
package com.pelbevex.erp.feature.home

data class HomeRange(
  val key: String,
  val title: String,
  val from: String,
  val to: String,
) {
  fun contains(date: String): Boolean {
    val d = date.take(10)
    // Dates shorter than ten characters match only when both bounds are empty.
    if (d.length < 10) return from.isEmpty() && to.isEmpty()
    return !(from.isNotEmpty() && d < from || to.isNotEmpty() && d > to)
  }
}
