/*
 * Names each line's matching outcome, with an Arabic title for display.
 */
package com.pelbevex.erp.feature.inventory

/** Matching outcome for one line. */
internal enum class LineKind(val title: String) {
    Found("موجود"), Similar("مشابه"), New("جديد"), Ignored("مستبعد")
}
