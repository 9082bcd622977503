/*
 * Holds one alert's text, severity, route key and category.
 */
package com.pelbevex.erp.data

data class OperationalAlert(
    val id: String,
    val title: String,
    val message: String,
    val severity: AlertSeverity,
    val routeKey: String,
    val category: String,
)
