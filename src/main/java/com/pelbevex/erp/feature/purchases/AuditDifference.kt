/*
 * Pairs a named item with text describing how it differs in the audit.
 */
package com.pelbevex.erp.feature.purchases

data class AuditDifference(val name: String, val detail: String)
