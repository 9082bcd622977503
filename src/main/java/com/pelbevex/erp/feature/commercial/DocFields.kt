package com.pelbevex.erp.feature.commercial

/** Common row fields of a commercial document. */
internal class DocFields(
    val no: String,
    val party: String,
    val status: String,
    val date: String,
    val total: Double,
)
