/*
 * Three match levels, Exact, Equivalent and Similar, each with an Arabic display title.
 */
package com.pelbevex.erp.domain.sourcing

enum class MatchLevel(val title: String) {
    Exact("مطابق"),
    Equivalent("مماثل"),
    Similar("مشابه")
}
