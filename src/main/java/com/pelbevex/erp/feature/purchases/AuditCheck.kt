/*
 * Holds one audit finding: its title, detail text and severity level.
 */
package com.pelbevex.erp.feature.purchases

data class AuditCheck(val title: String, val detail: String, val level: AuditLevel)
