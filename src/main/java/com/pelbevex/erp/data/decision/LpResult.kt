/*
 * Holds the outcome of a linear-program solve: status, variable values x, objective value, and
 * per-constraint shadow prices, slack and binding flags, all indexed by constraint.
 */
package com.pelbevex.erp.data.decision

data class LpResult(
    val status: LpStatus,
    val x: List<Double>,
    val objective: Double,
    /** يزيد الهدف هذا المقدار لكل وحدة إضافية في مورد القيد j. */
    val shadowPrices: List<Double>,
    /** الفجوة (قيد ≤) أو الفائض (قيد ≥)؛ صفر للقيود الملزمة. */
    val slack: List<Double>,
    /** أيّ قيود عند حدّها الأقصى/الأدنى (أي مورد مستنزف أو حدّ حدّي). */
    val binding: List<Boolean>,
    /** عُقد شجرة التفريع عند حل صحيح (صفر = لا بنود صحيحة/قيود). */
    val nodes: Int = 0,
)
