/*
 * Holds the error tokens that spreadsheet values may carry.
 */
package com.pelbevex.erp.data.model

/**
 * The set of spreadsheet error tokens.
 */
object SheetErrors {
    const val DIV0 = "#DIV/0!"
    const val VALUE = "#VALUE!"
    const val REF = "#REF!"
    const val NAME = "#NAME?"
    const val NA = "#N/A"
    const val NUM = "#NUM!"
    const val CIRCULAR = "#CIRC!"

    /**
     * The set also holds "#NULL!" and "#ERR", which have no named constant.
     */
    val all: Set<String> = setOf(
        DIV0, VALUE, REF, NAME, NA, NUM, CIRCULAR, "#NULL!", "#ERR"
    )
}
