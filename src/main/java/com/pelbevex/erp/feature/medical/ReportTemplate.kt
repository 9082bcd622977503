/*
 * Immutable report preset, matched by sets of modalities and regions, holding title, findings and
 * impression text.
 */
package com.pelbevex.erp.feature.medical

data class ReportTemplate(
    val modalities: Set<String>,
    val regions: Set<String>,
    val title: String,
    val findings: String,
    val impression: String,
)
