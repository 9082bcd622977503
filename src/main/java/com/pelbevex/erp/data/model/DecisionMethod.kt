package com.pelbevex.erp.data.model

/** وصف تعريفي لأسلوب قرار مع مثال عمل. */
data class DecisionMethod(
    val key: String,
    val title: String,
    val subtitle: String,
    val group: String,
    val example: () -> DecisionCase,
)
