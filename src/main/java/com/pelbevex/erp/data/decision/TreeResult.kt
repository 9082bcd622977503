package com.pelbevex.erp.data.decision

/** نتيجة حل الشجرة. */
data class TreeResult(
    val value: Map<String, Double>,        // قيمة كل عقدة
    val choice: Map<String, String>,       // الاختيار عند كل عقدة
    val bestPath: List<String>,            // العقد على أفضل مسار من الجذر
    val profile: List<Pair<Double, Double>>,
    val problems: List<String>,            // مشاكل في الشجرة (فارغة = سليمة)
)
