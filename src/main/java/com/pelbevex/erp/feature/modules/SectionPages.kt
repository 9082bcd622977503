/*
 * Page names used to place section groups, some held as Arabic labels.
 */
package com.pelbevex.erp.feature.modules

object SectionPages {
    const val Erp = "ERP"
    const val AddOns = "الإضافات"
    const val Platforms = "المنصات"
    const val Projects = "المشاريع"
    const val Tools = "الأدوات"
    const val Engines = "المحركات"
    /**
     * Tools and Engines are not in this list.
     */
    val order = listOf(Erp, AddOns, Platforms, Projects)
}
