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
    val orange get() = toned(0xFFE0701F)
    // Light backgrounds behind text in the matching colour.
    val greenSoft get() = green.copy(alpha = 0.14f)
    val orangeSoft get() = orange.copy(alpha = 0.14f)
    val amberSoft get() = amber.copy(alpha = 0.14f)
    val blueSoft get() = blue.copy(alpha = 0.14f)
}
