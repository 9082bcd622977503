package com.pelbevex.erp.feature.apps

/** An app's rating summary. */
private class AppsSummary(
    val name: String,
    val rating: Double,
    val count: Int,
    /** The app's description; empty when unset. */
    val description: String = "",
    /** Whether the app is visible. */
    val visible: Boolean = true,
)
