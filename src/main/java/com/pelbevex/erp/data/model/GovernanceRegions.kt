/*
 * Maps region keys to Arabic titles in display order.
 */
package com.pelbevex.erp.data.model

/** أسماء مناطق الخزانة بالعربية. */
object GovernanceRegions {
    val all = listOf(
        "gulf" to "الخليج واليمن",
        "mena" to "الشرق الأوسط وشمال أفريقيا",
        "africa" to "أفريقيا",
        "europe" to "أوروبا",
        "asia" to "آسيا",
        "americas" to "الأمريكتان",
        "oceania" to "أوقيانوسيا"
    )
    /**
     * Unknown keys are returned unchanged as their own title.
     */
    fun title(key: String) = all.firstOrNull { it.first == key }?.second ?: key
}
