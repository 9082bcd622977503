/*
 * Pairs one question with its answer; equality compares both strings.
 */
package com.pelbevex.storefront.ui

private data class PrivacyFaq(
    val question: String,
    val answer: String,
)
