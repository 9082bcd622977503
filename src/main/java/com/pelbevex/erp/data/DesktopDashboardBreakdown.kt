/*
 * Holds one labelled numeric value for a dashboard breakdown.
 */
package com.pelbevex.erp.data

data class DesktopDashboardBreakdown(val label: String, val value: Double)
