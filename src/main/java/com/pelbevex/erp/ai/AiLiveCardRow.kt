/*
 * One labelled line of an AiLiveCard, read from the card's "rows" array.
 */
package com.pelbevex.erp.ai

data class AiLiveCardRow(val label: String, val value: String)
