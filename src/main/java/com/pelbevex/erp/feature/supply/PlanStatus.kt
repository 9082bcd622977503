/*
 * Fixed Arabic status texts for a planning row, matching the values listed for the row's status
 * field.
 */
package com.pelbevex.erp.feature.supply

// ─── حالات صفّ التخطيط ────────────────────────────────────────────────
internal object PlanStatus {
    const val NOW = "اشترِ الآن"
    const val SOON = "قريبًا"
    const val OUT = "نفد"
    const val EXCESS = "زائد"
    const val SLOW = "راكد"
    const val OK = "كافٍ"
}
