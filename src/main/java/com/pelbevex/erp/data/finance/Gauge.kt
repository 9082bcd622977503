/*
 * gradeNow grades only a present value; text shows two decimals when decimals is 2, otherwise one,
 * and a dash when value is null.
 */
package com.pelbevex.erp.data.finance

/** قياسة بقيمة بين حدّين، ودرجة تُحسب من القيمة، ونصّ منسَّق لها. */
class Gauge(
    val title: String,
    val value: Double?,
    val min: Double,
    val max: Double,
    val decimals: Int,
    val grade: (Double) -> Int,
    val hint: String,
) {
    val gradeNow: Int? get() = value?.let(grade)
    fun text(): String { return FinFormat.fixed(value ?: return "—", if (decimals == 2) "0.00" else "0.0") ?: "—" }
}
