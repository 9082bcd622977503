/*
 * Holds one dashboard list row; money defaults to true, unlike metrics.
 */
package com.pelbevex.erp.data

data class DesktopDashboardRow(val title: String, val subtitle: String, val value: Double, val status: String, val money: Boolean = true)
