/*
 * Holds one FAQ entry: its topic, its question and its answer.
 */
package com.pelbevex.erp.feature.support

internal data class CompanyFaq(
    val topic: String,
    val question: String,
    val answer: String,
)
