/*
 * The per-account settings of the admin tools that are not a tool's own inputs: whether the simplex
 * pivot steps are shown, and the forecast's season choice, horizon and loaded month labels.
 */
package com.pelbevex.erp.domain.admintools

/**
 * seasonChoice indexes AdminForms.seasonChoices (0 = automatic); horizon is one of AdminForms.horizons.
 * forecastMonths and forecastSourceName describe a series loaded from company data; empty when typed by hand.
 */
data class AdminOptions(
    val showSteps: Boolean = false,
    val seasonChoice: Int = 0,
    val horizon: Int = 3,
    val forecastMonths: List<String> = emptyList(),
    val forecastSourceName: String = "",
)
