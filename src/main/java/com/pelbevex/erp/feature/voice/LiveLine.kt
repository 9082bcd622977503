/*
 * Pairs a line of text with whether the user said it.
 */
package com.pelbevex.erp.feature.voice

internal data class LiveLine(val fromUser: Boolean, val text: String)
