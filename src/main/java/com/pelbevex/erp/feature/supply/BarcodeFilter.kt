/*
 * Filter choices for barcode lists, each carrying a display title.
 */
package com.pelbevex.erp.feature.supply

enum class BarcodeFilter(val title: String) {
    All("الكل"), Missing("بدون باركود"), Duplicate("مكرر"), Invalid("غير صالح")
}
