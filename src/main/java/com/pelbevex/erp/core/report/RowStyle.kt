/*
 * Roles a table row can play, with Normal as ReportRow's default.
 */
package com.pelbevex.erp.core.report

enum class RowStyle { Normal, Group, Subtotal, Total, Muted }
