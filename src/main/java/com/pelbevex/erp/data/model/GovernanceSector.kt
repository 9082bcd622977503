package com.pelbevex.erp.data.model

/**
 * قطاع حكومي في الخزانة، مع معاييره الثلاثة
 * (المجموعات / الكلمات / عمليات البحث).
 */
data class GovernanceSector(
    val key: String,
    val title: String,
    val about: String,
    val groups: Set<String> = emptySet(),
    val words: List<String> = emptyList(),
    val searches: List<Pair<String, String>> = emptyList()
)
