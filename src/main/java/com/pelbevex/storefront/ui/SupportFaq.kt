/*
 * Pairs one support question with its answer under a topic.
 */
package com.pelbevex.storefront.ui

private data class SupportFaq(
    val topic: String,
    val question: String,
    val answer: String
)
