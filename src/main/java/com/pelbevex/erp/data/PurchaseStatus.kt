/*
 * Defines stock status keys, their display sequence, Arabic titles and which statuses require
 * ordering.
 */
package com.pelbevex.erp.data

object PurchaseStatus {
    const val OUT = "out"
    const val CRITICAL = "critical"
    const val ORDER = "order"
    const val SOON = "soon"
    const val EXCESS = "excess"
    const val IDLE = "idle"
    const val OK = "ok"
    const val NO_DATA = "nodata"

    val order = listOf(OUT, CRITICAL, ORDER, SOON, EXCESS, IDLE, OK, NO_DATA)

    /**
     * Unrecognised keys fall through to the NO_DATA title.
     */
    fun title(key: String) = when (key) {
        OUT -> "نافد"
        CRITICAL -> "حرج"
        ORDER -> "اطلب الآن"
        SOON -> "قريبًا"
        EXCESS -> "فائض"
        IDLE -> "راكد"
        OK -> "كافٍ"
        else -> "بلا بيانات"
    }

    /**
     * True only for OUT, CRITICAL and ORDER; SOON is excluded.
     */
    fun needsOrder(key: String) = key == OUT || key == CRITICAL || key == ORDER
}
