/*
 * Constant string keys that name the document sections, from header through extras.
 */
package com.pelbevex.erp.feature.templates

/** Keys of the document sections. */
object Part {
    const val Header = "header"
    const val Party = "party"
    const val Table = "table"
    const val Totals = "totals"
    const val Footer = "footer"
    const val Extras = "extras"
}
