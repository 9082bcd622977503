/*
 * Parses country records once, on first use, from pipe-separated lines.
 */
package com.pelbevex.erp.data.model

/** دول الحوكمة مقروءة من سطور حقولها مفصولة بـ |. */
object GovernanceCountries {
    val all: List<GovernanceCountry> by lazy {
        governanceCountryLines.lines()
            .mapNotNull { line ->
                val p = line.split('|')
                // Lines with fewer than four fields are dropped; the fifth field is optional and
                // defaults to empty.
                if (p.size < 4) null else GovernanceCountry(
                    p[0].trim(), p[1].trim(), p[2].trim(), p[3].trim(), p.getOrNull(4)?.trim().orEmpty()
                )
            }
    }
    /**
     * Compares codes ignoring case and returns the first match, or null.
     */
    fun of(code: String): GovernanceCountry? = all.firstOrNull { it.code.equals(code, ignoreCase = true) }
}
