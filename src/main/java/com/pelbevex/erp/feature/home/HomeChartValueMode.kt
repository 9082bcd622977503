/*
 * File-private choice between showing chart values as currency or as quantity.
 */
package com.pelbevex.erp.feature.home

private enum class HomeChartValueMode {
  Currency,
  Quantity,
}
