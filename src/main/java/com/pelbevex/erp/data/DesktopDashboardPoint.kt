/*
 * Holds one labelled value for a dashboard series point.
 */
package com.pelbevex.erp.data

data class DesktopDashboardPoint(val label: String, val value: Double)
