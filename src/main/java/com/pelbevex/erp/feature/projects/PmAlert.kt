package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.data.AlertSeverity

/**
 * An actionable portfolio condition the PM should see; [projectNo] identifies the
 * affected project.
 */
data class PmAlert(
    val key: String,
    val title: String,
    val text: String,
    val severity: AlertSeverity,
    val projectNo: String,
)
