package com.pelbevex.erp.feature.supply

/** نتيجة فحص ترابط واحد: عدد المخالفات + مثالات + الإصلاح الآمن (إن وُجد). */
internal data class LinkCheck(
    val key: String,
    val title: String,
    val detail: String,
    val count: Int,
    val value: Double,
    val examples: List<String>,
    val fix: String? = null // مفتاح الإصلاح الآمن إن وُجد
)
