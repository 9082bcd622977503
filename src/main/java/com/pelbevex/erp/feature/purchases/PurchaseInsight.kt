/*
 * Pairs an insight's display text with an integer tone.
 */
package com.pelbevex.erp.feature.purchases

internal class PurchaseInsight(
    val text: String,
    val tone: Int,
)
