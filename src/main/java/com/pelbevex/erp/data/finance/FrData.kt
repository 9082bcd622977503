package com.pelbevex.erp.data.finance

import java.time.LocalDate

/** لقطة تحليل مالي: الفترة، ونتائج النِّسب، والمدخلات الخام للفترتين الحاليّة والسابقة. */
class FrData(
    val from: LocalDate,
    val to: LocalDate,
    val trailing: Boolean,
    val results: List<RatioResult>,
    val current: RatioIn,
    val previous: RatioIn,
)
