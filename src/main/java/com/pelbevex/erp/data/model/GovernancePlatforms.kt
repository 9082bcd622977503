/*
 * Parses pipe-separated lines into platforms once, on first access, and serves per-country
 * lookups, falling back to one synthesized portal platform for countries with none listed.
 */
package com.pelbevex.erp.data.model

/**
 * منصات كل دولة، مقروءة من سطور نصية بصيغة:
 * الدولة|المجموعة|الاسم العربي|الاسم الإنجليزي|الرابط|اللون|الغرض
 */
object GovernancePlatforms {

    /** كل المنصات، تُحلَّل كسولاً عند أول طلب؛ السطور الناقصة تُتجاهل. */
    val all: List<GovernancePlatform> by lazy { GovernancePlatformLines.lines().mapNotNull(::parse) }

    /**
     * Lines with fewer than seven fields yield null and are dropped; extra fields are ignored.
     */
    private fun parse(line: String): GovernancePlatform? {
        val p = line.split('|')
        if (p.size < 7) return null
        // All fields are trimmed; a color that isn't hex, with or without 0x, becomes a fixed
        // default.
        return GovernancePlatform(
            country = p[0].trim(),
            group = p[1].trim(),
            arabicName = p[2].trim(),
            englishName = p[3].trim(),
            url = p[4].trim(),
            color = p[5].trim().removePrefix("0x").toLongOrNull(16) ?: 0xFF1F1E1DL,
            purpose = p[6].trim()
        )
    }

    /** منصات دولة معيّنة. */
    fun of(country: GovernanceCountry): List<GovernancePlatform> {
        val listed = all.filter { it.country == country.code }
        // The portal fallback needs both an empty match and a non-blank portal; otherwise the
        // possibly empty list is returned.
        if (listed.isEmpty() && country.portal.isNotBlank()) {
            // دولة بلا منصات مفصلة: نعرض بوابتها الحكومية الرسمية كمنصة واحدة.
            return listOf(
                GovernancePlatform(
                    country = country.code,
                    group = "services",
                    arabicName = "البوابة الحكومية الرسمية",
                    englishName = "${country.englishName} government portal",
                    url = "https://${country.portal}",
                    color = 0xFF1F3A93L,
                    purpose = "البوابة الوطنية للخدمات الحكومية"
                )
            )
        }
        return listed
    }
}
