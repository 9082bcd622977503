/*
 * Holds one labelled dashboard figure; money marks currency values, default false.
 */
package com.pelbevex.erp.data

data class DesktopDashboardMetric(val label: String, val value: Double, val money: Boolean = false)
