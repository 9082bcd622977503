package com.pelbevex.erp.data.decision

/** نتيجة TOPSIS مع حدود الانقلاب. */
data class TopsisResult(
    val closeness: List<Double>,
    val distanceBest: List<Double>,   // d+
    val distanceWorst: List<Double>,  // d-
    val ranking: List<Int>,           // من الأفضل للأسوأ
    val pareto: Set<Int>,
    val switchAt: List<Double?>,
    val weights: List<Double>,
)
