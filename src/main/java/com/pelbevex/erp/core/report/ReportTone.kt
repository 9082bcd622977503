/*
 * Emphasis levels a KPI can take, with Normal as its default.
 */
package com.pelbevex.erp.core.report

enum class ReportTone { Normal, Good, Bad, Warn, Accent }
