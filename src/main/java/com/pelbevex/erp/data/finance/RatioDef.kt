package com.pelbevex.erp.data.finance

/**
 * تعريف نسبة مالية: البسط والمقام يُحسبان من المُدخل،
 * مع حدود النطاق السليم (goodMin/Max) وحدود التحذير (warnMin/Max)
 * ونصّي الانخفاض والارتفاع (lowText/highText).
 */
class RatioDef(
    val group: String,
    val name: String,
    val purpose: String,
    val formula: String,
    val numLabel: String,
    val denLabel: String,
    val num: (RatioIn) -> Double,
    val den: (RatioIn) -> Double,
    val scale: Double,
    val unit: String,
    val goodMin: Double,
    val goodMax: Double,
    val warnMin: Double,
    val warnMax: Double,
    val lowText: String,
    val highText: String
)
