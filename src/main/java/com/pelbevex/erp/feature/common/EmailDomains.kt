/*
 * Builds up to five email completions from a partially typed address, listing an optional company
 * domain before common public domains.
 */
package com.pelbevex.erp.feature.common

/** Autocomplete candidates for email inputs. [Pelbevex] is appended to a dot-less domain part. */
object EmailDomains {
    const val Pelbevex = "corpmail.example"
    private val usual = listOf("gmail.com", "outlook.com", "hotmail.com", "yahoo.com", "icloud.com")

    /**
     * @param text     current field value
     * @param company  optional company domain (e.g. `foo.co`) to pin first
     * @param localOnly  if true, only suggest the company domain when `text` has no `@` yet; avoids
     *                   re-appending a domain after the user picks a suggestion (prevents `x@a@b.com`)
     */
    fun suggest(text: String, company: String?, localOnly: Boolean = false): List<String> {
        // Normalising first means 'Ann ' and 'ann' yield the same candidates.
        val t = text.trim().lowercase()
        if (t.isBlank()) return emptyList()
        if (localOnly) {
            if (t.contains('@')) return emptyList()
            return if (!company.isNullOrBlank()) listOf("${t}@${company}") else emptyList()
        }
        val domains = listOfNotNull(company?.takeIf { it.isNotBlank() }) + usual
        // Without '@', whole domains are appended; when a company domain is given, take(5) drops
        // icloud.com.
        if (!t.contains('@')) return domains.take(5).map { "$t@$it" }
        val local = t.substringBefore('@')
        val part = t.substringAfter('@')
        if (local.isBlank()) return emptyList()
        // A dot-less typed domain such as 'acme' adds 'acme.' plus Pelbevex as a candidate ranked
        // first.
        val own = if (part.isNotBlank() && !part.contains('.')) listOf("$part.${Pelbevex}") else emptyList()
        return (own + domains)
            .distinct()
            .filter { it.startsWith(part) && it != part }
            .take(5)
            .map { "$local@$it" }
    }
}
