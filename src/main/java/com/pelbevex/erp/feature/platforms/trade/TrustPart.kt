/*
 * Holds one trust-score component: points earned out of max, plus a note.
 */
package com.pelbevex.erp.feature.platforms.trade

data class TrustPart(val title: String, val points: Int, val max: Int, val note: String)
