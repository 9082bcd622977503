package com.pelbevex.erp.feature.engines

// مُعامل قابل للضبط من الواجهة
data class EngineParam(
    val key: String,
    val title: String,
    val unit: String,
    val default: Double,
    val min: Double,
    val max: Double,
    val step: Double,
    val group: String,
    val note: String,
)
