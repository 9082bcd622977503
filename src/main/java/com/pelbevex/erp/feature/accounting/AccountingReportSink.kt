package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.core.report.PelbevexReport

/** يحمل دالة بناء التقرير الحالي، أو null إن لم تُضبط. */
class AccountingReportSink { var build: (() -> PelbevexReport)? = null }
