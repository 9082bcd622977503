/*
 * Pairs each costing-method code with its display title. An unknown code gets the first entry's
 * title, and normalize matches case-insensitively and falls back to AVERAGE.
 */
package com.pelbevex.erp.data.model

object CostingMethod {
    const val AVERAGE = "AVCO"
    const val FIFO = "FIFO"
    const val STANDARD = "STANDARD"

    val all = listOf(AVERAGE to "المتوسط المرجح", FIFO to "الوارد أولًا صادر أولًا", STANDARD to "التكلفة القياسية")

    fun title(v: String) = all.firstOrNull { it.first == v }?.second ?: all.first().second

    fun normalize(v: String) = all.firstOrNull { it.first.equals(v, true) }?.first ?: AVERAGE
}
