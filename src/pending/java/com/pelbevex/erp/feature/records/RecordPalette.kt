/*
 * Theme-toned record colours; each getter calls toned again on every read, so the current theme
 * always applies.
 */
package com.pelbevex.erp.feature.records

import com.pelbevex.erp.ui.theme.toned

/** Shared record colours, each passed through [toned] for the current theme. */
object RecordPalette {
    val green get() = toned(0xFF2E9B62)
    val red get() = toned(0xFFD93F3F)
    val amber get() = toned(0xFFB7791F)
    val blue get() = toned(0xFF2F6FDB)
    val slate get() = toned(0xFF64748B)
}
