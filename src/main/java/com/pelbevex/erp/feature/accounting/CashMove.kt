package com.pelbevex.erp.feature.accounting

import java.time.LocalDate

/** حركة نقدية مصنّفة حسب النشاط في قائمة التدفقات النقدية. */
internal class CashMove(val date: LocalDate?, val entryNo: String, val text: String, val activity: Activity, val line: String, val amount: Double)
