/*
 * Holds the two status strings that shift records are compared against.
 */
package com.pelbevex.erp.data.model

object ShiftStatus {
    const val OPEN = "مفتوحة"
    const val CLOSED = "مغلقة"
}
