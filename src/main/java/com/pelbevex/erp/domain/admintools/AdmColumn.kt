package com.pelbevex.erp.domain.admintools

/**
 * عمود جدول: عنوانه ونوع خلاياه.
 */
data class AdmColumn(val header: String, val kind: CellKind = CellKind.Number)
